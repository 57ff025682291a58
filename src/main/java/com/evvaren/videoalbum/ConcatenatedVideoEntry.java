/*
 * Models a named, optionally secret playlist of video entries that lives in its own folder and is
 * saved there as playlist.xml. The parsing constructor reads that XML and resolves each stored
 * base name against a caller-supplied list of entries, and save writes the same three fields back,
 * creating a time-and-title folder the first time. mDirPath ties the methods together: it stays
 * null until a folder is known, changeTitle renames that folder and rewrites the XML, and delete
 * removes its files. Entry durations are summed for display and for mapping a playback position to
 * an entry index.
 */
package com.evvaren.videoalbum;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConcatenatedVideoEntry implements Serializable {

    static final long serialVersionUID = 20151119143000L;

    public static final String FILE_NAME = "playlist.xml";

    /**
     * Kept in the order of the base_name elements read from XML; getVideoIndex depends on this
     * order.
     */
    private ArrayList<VideoEntry> mPlaylist;
    private String mTitle;
    /**
     * Null for a new entry until the first successful save; otherwise the folder holding
     * playlist.xml.
     */
    private String mDirPath;
    private boolean mIsSecret;

    public ConcatenatedVideoEntry() {
        mPlaylist = new ArrayList<>(20);
        mTitle = "No Name";
        mIsSecret = false;
    }

    public ConcatenatedVideoEntry(String path, ArrayList<VideoEntry> playlist) {
        mPlaylist = new ArrayList<>(20);
        mTitle = "No Name";
        mIsSecret = false;
        // Any exception, such as a missing or malformed file, is swallowed, leaving the defaults
        // set above and mDirPath null if it fails before the last step.
        try {
            File fXmlFile = new File(path);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();

            // <title>
            NodeList nodeList = doc.getElementsByTagName("title");
            // Only the first title element anywhere in the document is used.
            if (nodeList.item(0) != null) {
                mTitle = nodeList.item(0).getTextContent();
            }

            //<base_name>
            nodeList = doc.getElementsByTagName("base_name");
            if (nodeList.item(0) != null) {
                ArrayList<String> baseNameArray = new ArrayList<>();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    baseNameArray.add(nodeList.item(i).getTextContent());
                }
                // Each stored name maps to the first entry with the same base name; names with no
                // match are dropped, so the playlist can be shorter than the XML. Example: names
                // a, x, b with entries for a and b give a, b.
                for (String baseName : baseNameArray) {
                    for (VideoEntry videoEntry : playlist) {
                        if (videoEntry.getBaseName().equals(baseName)) {
                            mPlaylist.add(videoEntry);
                            break;
                        }
                    }
                }
            }

            // <secret>
            nodeList = doc.getElementsByTagName("secret");
            if (nodeList.item(0) != null) {
                // parseBoolean gives true only for "true", ignoring case, and false for anything
                // else.
                mIsSecret = Boolean.parseBoolean(nodeList.item(0).getTextContent());
            }

            // <dir>
            mDirPath = path.substring(0, path.lastIndexOf(File.separator));
        } catch (Exception ignored) {
            // do nothing
        }
    }

    /**
     * Summed as an int in the entries' units; getDurationString treats them as milliseconds.
     */
    public int getDuration() {
        int duration = 0;
        for (VideoEntry play : mPlaylist) {
            duration += play.getDuration();
        }
        return duration;
    }

    public String getDirPath() {
        return mDirPath;
    }

    public ArrayList<VideoEntry> getPlaylist() {
        return mPlaylist;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIsSecret(boolean isSecret) {
        mIsSecret = isSecret;
    }

    public boolean getIsSecret() {
        return mIsSecret;
    }

    public String getDurationString() {
        String durationStr;
        int duration = getDuration();
        if (duration == 0) {
            durationStr = "00:00";
        } else {
            // Minutes are not wrapped at an hour: 125000 gives "02:05" and 3700000 gives "61:40".
            durationStr = String.format("%02d:%02d", duration/1000/60, (duration/1000)%60);
        }
        return durationStr;
    }

    /**
     * Keys are title, playlist and secret in a HashMap, so save emits them in no fixed order,
     * which the tag-name lookups in the parsing constructor do not depend on.
     */
    public Map createDictionaryForXml() {
        Map<String, Object> dictionary = new HashMap<>(3);
        dictionary.put("title", mTitle);

        ArrayList<String> videoEntriesBaseName = new ArrayList<>();
        for (VideoEntry videoEntry : mPlaylist) {
            videoEntriesBaseName.add(videoEntry.getBaseName());
        }
        dictionary.put("playlist", videoEntriesBaseName);
        dictionary.put("secret", mIsSecret);

        return dictionary;
    }

    public boolean save(Context context) {
        File myDir;
        // A first save names a new folder from the current time to the second, an underscore and
        // the title; later saves reuse mDirPath.
        if (mDirPath == null) {
            // create directory
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String currentDateAndTime = sdf.format(new Date());

            String dir = currentDateAndTime + "_" + mTitle;
            myDir = new File(context.getFilesDir().getPath() + File.separator + dir);
            // The mkdirs result is not checked; a folder that could not be made surfaces as an
            // IOException from createNewFile below.
            myDir.mkdirs();
        } else {
            myDir = new File(mDirPath);
        }

        // create XML
        org.w3c.dom.Document doc;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            doc = documentBuilder.newDocument();

            Element rootElement = doc.createElement("Info");
            Map<String, Object> dictionary = createDictionaryForXml();

            for (String key : dictionary.keySet()) {
                Element node = doc.createElement(key);

                if (key.equals("title")) {
                    node.setTextContent((String) dictionary.get(key));
                } else if (key.equals("playlist")) {
                    // Each base name becomes its own base_name child under playlist, in playlist
                    // order, as the parsing constructor expects.
                    for (String baseName : (ArrayList<String>)dictionary.get(key)) {
                        Element baseNameNode = doc.createElement("base_name");
                        baseNameNode.setTextContent(baseName);
                        node.appendChild(baseNameNode);
                    }
                } else if (key.equals("secret")) {
                    node.setTextContent(Boolean.toString((Boolean)dictionary.get(key)));
                }
                rootElement.appendChild(node);
            }

            doc.appendChild(rootElement);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            File file = new File(myDir, FILE_NAME);
            try {
                // An existing file is kept and then overwritten by the transform.
                file.createNewFile();
            } catch (IOException e) {
                return false;
            }
            StreamResult result = new StreamResult(file.getPath());
            try {
                transformer.transform(source, result);
            } catch (TransformerException e) {
                return false;
            }
        } catch (ParserConfigurationException | TransformerConfigurationException e) {
            return false;
        }

        // Recorded only after the file was written, so a failed first save leaves it null and the
        // next save makes a fresh folder.
        if (mDirPath == null) {
            mDirPath = myDir.getPath();
        }

        return true;
    }

    public void delete() {
        // delete folder

        File dir = new File(mDirPath);
        String[] children = dir.list();
        // A directory that cannot be read lists as null: there is nothing here to delete.
        if (children == null) {
            return;
        }

        // Deletes only the direct children and then the folder itself; the results of the deletes
        // are not checked.
        for (String aChildren : children) {
            File file = new File(dir.getPath(), aChildren);
            file.delete();
        }
        dir.delete();
    }

    public boolean changeTitle(String title, Context context) {
        // An unchanged title succeeds without touching disk.
        if (!title.equals(mTitle)) {
            // == change directory name
            String folderName = mDirPath.substring(mDirPath.lastIndexOf(File.separator) + 1);
            // Matches from the first underscore to the end of the folder name, underscore
            // included.
            String pattern = "_(.*)";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(folderName);
            if (m.find()) {
                // Example: for /d/123_Trip and title Beach the match is _Trip and the new path is
                // /d/123_Beach.
                String newFolderName = mDirPath.replace(m.group(), "_" + title);
                File newDir = new File(newFolderName);
                // An existing target folder blocks the rename rather than merging into it.
                if (newDir.exists()) {
                    return false;
                } else {
                    File oldDir = new File(mDirPath);
                    boolean result = oldDir.renameTo(newDir);

                    if (result) {
                        mTitle = title;
                        mDirPath = newDir.getPath();
                        // Rewrites playlist.xml in the renamed folder with the new title; its
                        // result does not affect the return value.
                        save(context); // save to XML
                        reloadEntries(); //reload all files related to this ConcatenatedVideoEntry
                        return true;
                    } else {
                        // rename failed
                        return false;
                    }
                }
            } else {
                // A folder name with no underscore cannot be renamed this way.
                return false;
            }
        }
        return true;
    }

    private void reloadEntries() {
        // Points each entry at the renamed folder through loadInfoFromDirectory.
        for (VideoEntry entry : mPlaylist) {
            entry.loadInfoFromDirectory(mDirPath);
        }
    }

    /**
     * Returns the first entry whose running end time reaches progress, the end being inclusive.
     * With durations 5000 and 3000, progress 5000 gives 0 and 6000 gives 1; progress past 8000, or
     * an empty playlist, gives 0.
     */
    public int getVideoIndex(long progress) {
        long duration = 0;
        for (VideoEntry entry : mPlaylist) {
            duration += entry.getDuration();
            if (progress <= duration) {
                // indexOf finds the first equal entry, so a video listed twice reports its earlier
                // position.
                return mPlaylist.indexOf(entry);
            }
        }
        return 0;
    }
}
