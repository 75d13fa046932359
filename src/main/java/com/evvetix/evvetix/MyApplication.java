/*
 * Keeps one process-wide instance, set in onCreate and reached through getInstance, whose fields
 * activities and worker threads read and write directly; only the recognised text is guarded by a
 * lock. Besides the accessors, it splits list lines on '|' and URIs on '_', decodes a few HTML
 * entities, and holds the work-list rows in memory. The file helpers build paths under the folder
 * that getFolder derives from the login, so Username has to be set before they are used.
 * Dictations are tracked through files named izd_<id>.*, using negative temporary ids from
 * getNextNegCounter until renameLocal moves them to a final id.
 */
package com.evvetix.evvetix;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Etat partage par tous les ecrans, la liste de travail, les outils sur le texte et les fichiers
 * locaux sous EvvetixWL sur le stockage externe.
 */
public class MyApplication extends Application {

    /**
     * The framework sets this when it creates the Application; getInstance returns null before
     * then.
     */
    private static MyApplication instance;

    // Variante de l'application : "" pour la version complete, "h" pour la version help desk
    String ApplicationMode = "";
    // "1" pour une bande, toute autre valeur pour l'enregistreur a deux bandes
    String TrackMode = "1";

    private String Server = "";
    private String Username = "";
    private String Password = "";
    private String URI = "";
    private String UUID = "";
    private String ChoixListe = "1";
    private String DynaRecoServer = "";
    private String NetworkLogon = "";
    private String Configuration = "";
    private String NetworkCommand = "";
    private String NetworkP1 = "";
    private String NetworkP2 = "";
    private String NetworkP3 = "";
    private String NetworkURL = "";
    private String Result = "";
    private String Choice = "";
    private String CreatedId = "";
    private String IdExamen = "";
    private String IdTypeDoc = "";
    private String NextIdExamen = "";
    private String NextNextIdExamen = "";
    private String NextIdTypeDoc = "";
    private String NextNextIdTypeDoc = "";
    private String Extension = "";
    private String CafToDelete = "";
    private String Caf2ToDelete = "";
    private String AutoClick = "";
    private String LastNameRead = "";
    private String FirstNameRead = "";
    private String LastName = "";
    private String FirstName = "";
    private String BarCodeReadContent = "";
    private String BarCodeReadFormat = "";
    private String Track = "1";
    private String ProgReco = "";
    private String LastReco = "";
    private String DoneReco = "";
    private String TextReco = "";
    private String DebugMsg = "";
    private int DisplayType = 0;
    private int EditURI = 0;
    private int BarCode = 0;
    private int DynaRecoConf = 0;
    private int DynaReco = 0;
    private int RefreshInProgress = 0;
    private int ListType = 0;
    private int NetworkPhase = 0;
    private int AskedListFlag = 0;
    private int AskedPauseFlag = 0;
    private int AutoSend = 0;
    private int BarCodeCanceled = 0;
    private int EditedURI = 0;
    private int Index = 0;
    private int LastX = 0;
    private int Bar = 0;
    private int StopTimer = 0;
    private int GlobalCounter = 0;
    private int NegCounter = 0;
    private boolean EmptyLogin = false;
    private boolean IsNotFirstLogin = false;
    private boolean DefaultTrustInstalled = false;
    /**
     * Byte offset into the sample data after the header, shared by AudioRecorder and AudioPlayer.
     * SoundLength is the data length, and TailLength is the number of bytes set aside in the tail
     * file in insert mode.
     */
    private long SoundPosition = 0;
    private long SoundLength = 0;
    private long TailLength = 0;

    /**
     * Work-list rows by index; WLGet returns "" for an index out of range instead of throwing.
     */
    private final ArrayList<String> WL = new ArrayList<String>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Le mode autonome reste prepare apres un redemarrage
        Configuration = readFile("/EvvetixWL/ConfigConfiguration.txt", "UTF-8");
    }

    public String getApplicationMode() { return ApplicationMode; }
    public String getTrackMode() { return TrackMode; }
    public String getLanguage() { return Locale.getDefault().getLanguage(); }
    /**
     * Track "2" selects the second track's .2caf file, and any other value, including the default
     * "1", gives .caf.
     */
    public String getCafExt() { return Track.equals("2") ? ".2caf" : ".caf"; }
    public String getDebugMsg() { return DebugMsg; }
    void setDebugMsg(String s) { DebugMsg = s; }

    // Le login automatique __UUID__... n'est pas un utilisateur
    public String getUsernameInUse() {
        return Username.startsWith("__UUID__") ? "" : Username;
    }

    // Dossier de l'utilisateur sous EvvetixWL, "" tant qu'aucun login n'est connu
    public String getFolder() {
        // An automatic __UUID__ login files its dictations under the device UUID instead of the
        // login name.
        return Username.startsWith("__UUID__") ? UUID : Username;
    }

    // Le texte reconnu n'est rendu qu'une fois ; il arrive du fil du minuteur
    public synchronized String getTextReco() {
        String s = TextReco;
        TextReco = "";
        return s;
    }
    public synchronized void setTextReco(String s) { TextReco = s; }

    public String getServer() { return Server; }
    public void setServer(String s) { Server = s; }
    public String getUsername() { return Username; }
    public void setUsername(String s) { Username = s; }
    public String getPassword() { return Password; }
    public void setPassword(String s) { Password = s; }
    public String getURI() { return URI; }
    public void setURI(String s) { URI = s; }
    public String getUUID() { return UUID; }
    public void setUUID(String s) { UUID = s; }
    public String getChoixListe() { return ChoixListe; }
    public void setChoixListe(String s) { ChoixListe = s; }
    public String getDynaRecoServer() { return DynaRecoServer; }
    public void setDynaRecoServer(String s) { DynaRecoServer = s; }
    public String getNetworkLogon() { return NetworkLogon; }
    public void setNetworkLogon(String s) { NetworkLogon = s; }
    public String getConfiguration() { return Configuration; }
    public void setConfiguration(String s) { Configuration = s; }
    public String getNetworkCommand() { return NetworkCommand; }
    public void setNetworkCommand(String s) { NetworkCommand = s; }
    public String getNetworkP1() { return NetworkP1; }
    public void setNetworkP1(String s) { NetworkP1 = s; }
    public String getNetworkP2() { return NetworkP2; }
    public void setNetworkP2(String s) { NetworkP2 = s; }
    public String getNetworkP3() { return NetworkP3; }
    public void setNetworkP3(String s) { NetworkP3 = s; }
    public String getNetworkURL() { return NetworkURL; }
    public void setNetworkURL(String s) { NetworkURL = s; }
    public String getResult() { return Result; }
    public void setResult(String s) { Result = s; }
    public String getChoice() { return Choice; }
    public void setChoice(String s) { Choice = s; }
    public String getCreatedId() { return CreatedId; }
    public void setCreatedId(String s) { CreatedId = s; }
    public String getIdExamen() { return IdExamen; }
    public void setIdExamen(String s) { IdExamen = s; }
    public String getIdTypeDoc() { return IdTypeDoc; }
    public void setIdTypeDoc(String s) { IdTypeDoc = s; }
    public String getNextIdExamen() { return NextIdExamen; }
    public void setNextIdExamen(String s) { NextIdExamen = s; }
    public String getNextNextIdExamen() { return NextNextIdExamen; }
    public void setNextNextIdExamen(String s) { NextNextIdExamen = s; }
    public String getNextIdTypeDoc() { return NextIdTypeDoc; }
    public void setNextIdTypeDoc(String s) { NextIdTypeDoc = s; }
    public void setNextNextIdTypeDoc(String s) { NextNextIdTypeDoc = s; }
    public String getExtension() { return Extension; }
    public void setExtension(String s) { Extension = s; }
    public String getCafToDelete() { return CafToDelete; }
    public void setCafToDelete(String s) { CafToDelete = s; }
    public String getCaf2ToDelete() { return Caf2ToDelete; }
    public void setCaf2ToDelete(String s) { Caf2ToDelete = s; }
    public String getAutoClick() { return AutoClick; }
    public void setAutoClick(String s) { AutoClick = s; }
    public String getLastNameRead() { return LastNameRead; }
    public void setLastNameRead(String s) { LastNameRead = s; }
    public String getFirstNameRead() { return FirstNameRead; }
    public void setFirstNameRead(String s) { FirstNameRead = s; }
    public void setLastName(String s) { LastName = s; }
    public void setFirstName(String s) { FirstName = s; }
    public String getBarCodeReadContent() { return BarCodeReadContent; }
    public void setBarCodeReadContent(String s) { BarCodeReadContent = s; }
    public String getBarCodeReadFormat() { return BarCodeReadFormat; }
    public void setBarCodeReadFormat(String s) { BarCodeReadFormat = s; }
    public String getTrack() { return Track; }
    public void setTrack(String s) { Track = s; }
    public String getProgReco() { return ProgReco; }
    public void setProgReco(String s) { ProgReco = s; }
    public String getLastReco() { return LastReco; }
    public void setLastReco(String s) { LastReco = s; }
    public String getDoneReco() { return DoneReco; }
    public void setDoneReco(String s) { DoneReco = s; }
    public int getDisplayType() { return DisplayType; }
    public void setDisplayType(int i) { DisplayType = i; }
    public int getEditURI() { return EditURI; }
    public void setEditURI(int i) { EditURI = i; }
    public int getBarCode() { return BarCode; }
    public void setBarCode(int i) { BarCode = i; }
    public int getDynaRecoConf() { return DynaRecoConf; }
    public void setDynaRecoConf(int i) { DynaRecoConf = i; }
    public int getDynaReco() { return DynaReco; }
    public void setDynaReco(int i) { DynaReco = i; }
    public int getRefreshInProgress() { return RefreshInProgress; }
    public void setRefreshInProgress(int i) { RefreshInProgress = i; }
    public int getListType() { return ListType; }
    public void setListType(int i) { ListType = i; }
    public int getNetworkPhase() { return NetworkPhase; }
    public void setNetworkPhase(int i) { NetworkPhase = i; }
    public int getAskedListFlag() { return AskedListFlag; }
    public void setAskedListFlag(int i) { AskedListFlag = i; }
    public int getAskedPauseFlag() { return AskedPauseFlag; }
    public void setAskedPauseFlag(int i) { AskedPauseFlag = i; }
    public int getAutoSend() { return AutoSend; }
    public void setAutoSend(int i) { AutoSend = i; }
    public int getBarCodeCanceled() { return BarCodeCanceled; }
    public void setBarCodeCanceled(int i) { BarCodeCanceled = i; }
    public int getEditedURI() { return EditedURI; }
    public void setEditedURI(int i) { EditedURI = i; }
    public int getIndex() { return Index; }
    public void setIndex(int i) { Index = i; }
    public int getLastX() { return LastX; }
    public void setLastX(int i) { LastX = i; }
    public int getBar() { return Bar; }
    public void setBar(int i) { Bar = i; }
    public int getStopTimer() { return StopTimer; }
    public void setStopTimer(int i) { StopTimer = i; }
    public int getGlobalCounter() { return GlobalCounter; }
    public void setGlobalCounter(int i) { GlobalCounter = i; }
    public boolean getEmptyLogin() { return EmptyLogin; }
    public void setEmptyLogin(boolean b) { EmptyLogin = b; }
    public boolean getIsNotFirstLogin() { return IsNotFirstLogin; }
    public void setIsNotFirstLogin(boolean b) { IsNotFirstLogin = b; }
    public boolean getDefaultTrustInstalled() { return DefaultTrustInstalled; }
    public void setDefaultTrustInstalled(boolean b) { DefaultTrustInstalled = b; }
    public long getSoundPosition() { return SoundPosition; }
    public void setSoundPosition(long l) { SoundPosition = l; }
    public long getSoundLength() { return SoundLength; }
    public void setSoundLength(long l) { SoundLength = l; }
    public long getTailLength() { return TailLength; }
    public void setTailLength(long l) { TailLength = l; }

//==============================================================================

    // Nombre de '\n' dans le texte
    public int nbrLignes(String s) {
        // A text without a final newline has one line more than this count: "a\nb" gives 1.
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') count++;
        }
        return count;
    }

    // Ligne i (a partir de 0) sans son '\n', "" au-dela de la fin
    public String getLine0(String s, int i) {
        // Each step moves start past the next '\n'. When indexOf returns -1, start becomes 0,
        // which means there are too few lines. For "a\nb\nc", i 1 gives start 2 and end 3, so the
        // result is "b"; i 5 gives "".
        int start = 0;
        for (; i > 0; i--) {
            start = s.indexOf('\n', start) + 1;
            if (start == 0) return "";
        }
        int end = s.indexOf('\n', start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    // Champ n (a partir de 1) d'une ligne separee par des '|'
    public String extract2(String s, int n) {
        return extract(s, "\\|", n);
    }

    // Champ n (a partir de 1) d'une URI separee par des '_'
    public String extract3(String s, int n) {
        return extract(s, "_", n);
    }

    private String extract(String s, String separator, int n) {
        // The -1 limit keeps trailing empty fields, so "a||" has three fields and field 3 is "".
        // An n below 1 or past the count gives "".
        String[] fields = s.split(separator, -1);
        return (n >= 1 && n <= fields.length) ? fields[n-1] : "";
    }

    /**
     * Decodes &nbsp;, &amp;, &lt;, &gt;, &quot; and decimal &#N; references of up to six digits;
     * &#233; gives 'é'. Any other character, including an unmatched '&', is copied one at a time.
     */
    public String html2asc(String s) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int end = s.indexOf(';', i);
            // The candidate name runs from the '&' to the next ';' anywhere after it, so an '&'
            // far from any ';' yields a long name that matches nothing, and the '&' is kept.
            String entity = (s.charAt(i) == '&' && end > i) ? s.substring(i+1, end) : "";
            String c = null;
            if (entity.equals("nbsp")) c = " ";
            else if (entity.equals("amp")) c = "&";
            else if (entity.equals("lt")) c = "<";
            else if (entity.equals("gt")) c = ">";
            else if (entity.equals("quot")) c = "\"";
            else if (entity.matches("#[0-9]{1,6}")) c = String.valueOf((char) Integer.parseInt(entity.substring(1)));
            if (c == null) {
                sb.append(s.charAt(i));
                i++;
            } else {
                sb.append(c);
                // Jumping past the ';' skips the whole reference, so none of its characters is
                // copied.
                i = end + 1;
            }
        }
        return sb.toString();
    }

    // Premiere ligne affichee d'une ligne de la liste : nom, prenom et date
    public String getLine1(String s, int k) {
        // Fields are numbered from 1 and k is the field just before the name, so k 0 joins fields
        // 1, 2 and 3 with spaces.
        return extract2(s, k+1) + " " + extract2(s, k+2) + " " + extract2(s, k+3);
    }

    // Deuxieme ligne affichee : le statut
    public String getLine2(String s, int k) {
        return extract2(s, k+4);
    }

//==============================================================================

    public void WLClear() {
        WL.clear();
    }

    public void WLAdd(int i, String s) {
        // ArrayList.add at an index shifts later rows up by one and throws if i is beyond the
        // current size.
        WL.add(i, s);
    }

    public String WLGet(int i) {
        return (i >= 0 && i < WL.size()) ? WL.get(i) : "";
    }

//==============================================================================

    private String getFolderPath() {
        // With no login known, the folder part is empty and the path ends at the base folder.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + getFolder();
    }

    /**
     * A missing file and a read error both come back as "", so callers cannot tell either from an
     * empty file.
     */
    private String readFile(String path, String charset) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
        if (!file.exists()) return "";
        try {
            RandomAccessFile rafr = new RandomAccessFile(file, "r");
            // The whole file is read into one array sized from its length.
            byte[] buffer = new byte[(int) file.length()];
            rafr.readFully(buffer);
            rafr.close();
            return new String(buffer, charset);
        } catch (IOException e) {
            return "";
        }
    }

    private boolean writeFile(String path, String s, String charset) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
        // Missing parent folders are created first, so a new user's folder needs no separate
        // setup.
        file.getParentFile().mkdirs();
        try {
            RandomAccessFile rafw = new RandomAccessFile(file, "rw");
            // Truncating first drops old bytes that a shorter string would otherwise leave at the
            // end.
            rafw.setLength(0);
            rafw.write(s.getBytes(charset));
            rafw.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Fichiers izd_<id>.* du dossier de l'utilisateur
    private File[] getLocalFiles(String id) {
        // The trailing '.' keeps id 1 from matching files of id 12.
        final String prefix = "izd_" + id + ".";
        File[] files = new File(getFolderPath()).listFiles((dir, name) -> name.startsWith(prefix));
        // listFiles gives null when the folder is missing or unreadable; returning an empty array
        // lets callers loop without a check.
        return files == null ? new File[0] : files;
    }

    public String getLastBaseWL() {
        return readFile("/EvvetixWL/" + getFolder() + "/LastBaseWL.txt", "UTF-8");
    }

    public void setLastBaseWL(String r) {
        writeFile("/EvvetixWL/" + getFolder() + "/LastBaseWL.txt", r, "UTF-8");
    }

    // Configuration conservee pour le mode autonome
    public void ServerValidation() {
        writeFile("/EvvetixWL/ConfigConfiguration.txt", Configuration, "UTF-8");
    }

    // Lignes des dictees creees sur l'appareil et pas encore envoyees
    public String getAddLocal() {
        File[] files = new File(getFolderPath()).listFiles((dir, name) -> name.startsWith("izd_") && name.endsWith(".local"));
        if (files == null) return "";
        // Sorting by path keeps the rows in file-name order from call to call, and each file's
        // text is followed by a newline.
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        for (File file : files) {
            // Les lignes .local sont ecrites avec writeBytes, un octet par caractere
            sb.append(readFile("/EvvetixWL/" + getFolder() + "/" + file.getName(), "ISO-8859-1")).append('\n');
        }
        return sb.toString();
    }

    // Identifiant temporaire suivant, jamais celui de fichiers encore presents
    public String getNextNegCounter() {
        do {
            // Counting continues from the in-memory NegCounter, which starts at 0 in a new
            // process, and skips any number whose files remain: with izd_-1.* still present, the
            // first call returns "-2".
            NegCounter++;
        } while (getLocalFiles("-" + NegCounter).length > 0);
        return "-" + NegCounter;
    }

    // Renomme les fichiers de IdExamen avec l'identifiant definitif id
    public boolean renameLocal(String id) {
        String prefix = "izd_" + IdExamen + ".";
        for (File file : getLocalFiles(IdExamen)) {
            // The part of the name after the old prefix is kept: for id 517, izd_-2.caf becomes
            // izd_517.caf.
            File target = new File(file.getParentFile(), "izd_" + id + "." + file.getName().substring(prefix.length()));
            // A failed rename returns false at once; files already renamed keep their new names,
            // and IdExamen keeps its old value.
            if (!file.renameTo(target)) return false;
            if (target.getName().endsWith(".local")) {
                // Les lignes .local sont ecrites un octet par caractere, comme writeBytes
                String path = "/EvvetixWL/" + getFolder() + "/" + target.getName();
                // Field 5 of the .local row holds the exam id and is replaced, and the -1 limit
                // keeps empty trailing fields so the row keeps the same number of '|'.
                String[] fields = readFile(path, "ISO-8859-1").split("\\|", -1);
                if (fields.length > 4) fields[4] = id;
                if (!writeFile(path, String.join("|", fields), "ISO-8859-1")) return false;
            }
        }
        // IdExamen changes only after every file has been renamed and each .local row rewritten.
        IdExamen = id;
        return true;
    }

    public void cleanUpLocal() {
        // Only the .local row is removed; sound files with the same id remain, and a missing file
        // is ignored.
        new File(getFolderPath() + "/izd_" + IdExamen + ".local").delete();
    }

    public void SupprimeFichiers(String id) {
        for (File file : getLocalFiles(id)) {
            file.delete();
        }
    }
}
