/*
 * Represents one recorded video kept as three sibling files sharing a base name: ".mp4", ".xml"
 * and ".jpg". createEntryListFromDirectory scans a folder and builds one entry per mp4, reading
 * its XML when present. It then calls loadInfoFromDirectory to measure duration and size, set the
 * full path and create a missing thumbnail. XML and JPEG files whose mp4 is gone are deleted. save
 * writes the fields back as XML beside the video and delete removes all three files. Both, like
 * getThumbnailPath, take the folder from mFilePath, which only loadInfoFromDirectory sets.
 */
package com.evvaren.videoalbum;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 動画情報を保持するビーン
 */
public class VideoEntry implements Serializable {

    /**
     * Fixed serialization version; changing it makes entries serialized under the old value fail
     * to deserialize.
     */
    static final long serialVersionUID = 20151119143000L;

    /**
     * Baseファイル名とファイル名を別々に持つ
     * mBaseName + ".xml" が xml ファイル mBaseName + ".jpg" がサムネイル mBaseName + ".mp4"が動画ファイル
     */
    private String mBaseName = "19700101000000000";
    private String mFileName;
    private Date mCapturedDate = new Date();
    /**
     * Milliseconds; 0 until read from XML or measured.
     */
    private int mDuration;
    private String mTitle = "No Name";
    /**
     * Bytes, taken from File.length of the video.
     */
    private long mFileSize;
    /**
     * Full video path; null until loadInfoFromDirectory runs.
     */
    private String mFilePath;

    public VideoEntry() {

    }

    /**
     * Each tag is looked up anywhere in the document and only its first match is used; a missing
     * tag keeps the field's default. Any failure (unreadable file, bad date or number) is only
     * printed, leaving earlier fields set and later ones at their defaults.
     */
    public VideoEntry(String filePath) {
        try {
            File xmlFile = new File(filePath);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(xmlFile);
            document.getDocumentElement().normalize();

            // base_name を取得
            NodeList baseNameNodeList = document.getElementsByTagName("base_name");
            if (baseNameNodeList.item(0) != null) {
                this.mBaseName = baseNameNodeList.item(0).getTextContent();
            }

            // file_name を取得
            NodeList fileNameNodeList = document.getElementsByTagName("file_name");
            if (fileNameNodeList.item(0) != null) {
                this.mFileName = fileNameNodeList.item(0).getTextContent();
            }

            // captured_date を取得
            NodeList dateNodeList = document.getElementsByTagName("captured_date");
            if (dateNodeList.item(0) != null) {
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                // Only the tag's presence matters: the date is parsed from the base name read
                // above, which must follow the yyyyMMddHHmmssSSS pattern of 17 digits.
                this.mCapturedDate = dateFormat.parse(this.mBaseName);
            }

            // file_size を取得
            NodeList sizeNodeList = document.getElementsByTagName("file_size");
            if (sizeNodeList.item(0) != null) {
                this.mFileSize = Long.parseLong(sizeNodeList.item(0).getTextContent());
            }

            // duration を取得
            NodeList durationNodeList = document.getElementsByTagName("duration");
            if (durationNodeList.item(0) != null) {
                this.mDuration = Integer.parseInt(durationNodeList.item(0).getTextContent());
            }

            // title を取得
            NodeList titleNodeList = document.getElementsByTagName("title");
            if (titleNodeList.item(0) != null) {
                this.mTitle = titleNodeList.item(0).getTextContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public VideoEntry(Date date) {
        // The base name is the date in yyyyMMddHHmmssSSS form, 17 digits down to milliseconds, and
        // the video file name adds ".mp4".
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        this.mBaseName = df.format(date);
        this.mFileName = this.mBaseName + ".mp4";
        // Cloned so later changes to the caller's Date object cannot alter this entry.
        this.mCapturedDate = (Date) date.clone();
    }

    /**
     * 静的メソッド。指定したパスにある mp4 と XMLファイルを元に VideoEntry を生成して リスト にして返す。
     *
     * @param path 検索するディレクトリ
     */
    public static ArrayList<VideoEntry> createEntryListFromDirectory(String path) {
        ArrayList<VideoEntry> videoEntries = new ArrayList<VideoEntry>();
        File directory = new File(path);
        // The order of names, and so of the returned list, follows File.list, which has no
        // guaranteed order.
        String[] files = directory.list();
        // A directory that is missing or cannot be read lists as null and holds no entries.
        if (files == null) {
            return videoEntries;
        }

        // mp4があったら xml とともに探し出す
        // xml が 無かったら 作り出す
        // xml が あったら mp4 と突き合わせて 無かったら xml をDiscardする
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];
            // The extension is whatever follows the last dot: "clip.mp4" gives ext "mp4" and base
            // "clip". A name without a dot yields the whole name as ext.
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            String fileBaseName = fileName.replace("." + ext, "");
            VideoEntry entry;

            if (ext.equals("mp4")) {
                // mp4 -> xml を探し出す
                String xmlPath = path + File.separator + fileBaseName + ".xml";
                File xmlFile = new File(xmlPath);

                if (xmlFile.exists()) {
                    // xmlファイルがあったら読み出し
                    entry = new VideoEntry(xmlPath);
                } else {
                    // xmlファイルが無かったら作り出す
                    entry = new VideoEntry();
                }
                // The names come from the mp4 itself, also when its XML fails to parse and would
                // leave the default base name.
                entry.mBaseName = fileBaseName;
                entry.mFileName = fileName;

                // Duration and size measured from the mp4 overwrite any values read from the XML.
                entry.loadInfoFromDirectory(path);
                videoEntries.add(entry);
            } else if (ext.equals("xml")) {
                // An XML with no mp4 of the same base in this listing is treated as orphaned and
                // removed with its thumbnail; "playlist.xml" is exempt.
                if (!Arrays.asList(files).contains(fileBaseName + ".mp4") && !fileName.equals("playlist.xml")) {
                    // xml があるのに mp4 がなかったら xml と jpg を削除
                    cleanPlaylist(path, fileBaseName);
                }
            }
        }

        return videoEntries;
    }

    /**
     * File.delete signals a missing file by returning false, which is ignored, so either file may
     * already be absent.
     */
    private static void cleanPlaylist(String path, String fileBaseName) {
        String xmlPath = path + File.separator + fileBaseName + ".xml";
        String thumbnailPath = path + File.separator + fileBaseName + ".jpg";
        File file;

        file = new File(xmlPath);
        file.delete();
        file = new File(thumbnailPath);
        file.delete();
    }

    public int getDuration() {
        return this.mDuration;
    }

    public String getBaseName() {
        return this.mBaseName;
    }

    public String getFileName() {
        return this.mFileName;
    }

    public String getFilePath() {
        return this.mFilePath;
    }

    /**
     * MediaMetadataRetriever を使って動画の長さ(ミリ秒)を取得する。
     *
     * @param filePath 動画ファイルのパス
     * @return 動画の長さ(ミリ秒)
     */
    private int getDurationUsingMediaMetaDataRetriever(String filePath) throws IOException {
        // Gives 0 when the retriever reports no duration; exceptions from setDataSource or
        // parseInt propagate to the caller.
        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filePath);
        String stringDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (stringDuration != null) {
            duration = Integer.parseInt(stringDuration);
        }
        retriever.release();
        return duration;
    }

    /**
     * MediaExtractor を使って最初の映像トラックの長さ(ミリ秒)を取得する。
     *
     * @param filePath 動画ファイルのパス
     * @return 動画の長さ(ミリ秒)。取得できなかった場合は 0
     */
    private int getDurationUsingMediaExtractor(String filePath) {
        // Any exception leaves the result at 0, and the extractor is released on every path.
        int duration = 0;
        FileInputStream fileInputStream = null;
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            fileInputStream = new FileInputStream(filePath);
            mediaExtractor.setDataSource(fileInputStream.getFD());
            // The extractor already holds the descriptor, so the stream can be closed here; the
            // close in finally covers failures before this point.
            fileInputStream.close();
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                // Only the first video track counts; audio tracks are skipped even if longer.
                if (mime.startsWith("video/")) {
                    // KEY_DURATION is in microseconds, so 12500000 becomes 12500 ms.
                    duration = (int) (mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mediaExtractor.release();
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return duration;
    }

    /**
     * 外部ストレージから書き込みが必要な情報を読み出してくる。
     *
     * @param path XMLファイルがあるフォルダ
     */
    public void loadInfoFromDirectory(String path) {
        // mFileName must be set and the video must lie in path under that name.
        String filePath = path + File.separator + this.mFileName;
        this.mDuration = getDurationUsingMediaExtractor(filePath);
        File file = new File(filePath);
        // File.length returns 0 for a missing file, so a vanished video yields size 0 rather than
        // an error.
        this.mFileSize = file.length();
        this.mFilePath = filePath;
        // サムネイル画像がまだ無かったら生成してみる
        createThumbnailImageFromDirectory(path);
    }

    /**
     * VideoEntry の情報からサムネイル画像を生成
     *
     * @param path XMLファイルがあるフォルダ
     */
    private void createThumbnailImageFromDirectory(String path) {
        // The JPEG is named by mBaseName, not by the video file name.
        String thumbnailPath = path + File.separator + this.mBaseName + ".jpg";
        File file = new File(thumbnailPath);
        // An existing JPEG is kept unchanged, so generation happens at most once per base name
        // unless the file is deleted.
        if (!file.exists()) {
            String filePath = path + File.separator + this.mFileName;
            Bitmap thumbnailImage = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            // createVideoThumbnail gives null when no frame can be decoded; no file is written
            // then, and the next scan tries again.
            if (thumbnailImage != null) {
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(thumbnailPath);
                    // Quality 100 is the highest JPEG quality setting.
                    thumbnailImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    public Map createDictionaryForXml() {
        // Values keep their own types: strings as is, the Date, long and int boxed, so save must
        // convert the non-string ones.
        Map map = new HashMap(8);

        map.put("base_name", this.mBaseName);
        map.put("file_name", this.mFileName);
        map.put("captured_date", this.mCapturedDate);
        map.put("file_size", this.mFileSize);
        map.put("duration", this.mDuration);
        map.put("title", this.mTitle);

        return map;
    }

    /**
     * xml を動画ファイルと同じディレクトリに保存します。
     *
     * @return 保存に成功したら true
     */
    public boolean save() {
        boolean isSucceeded = false;
        Document doc;
        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = documentBuilder.newDocument();

            Element rootElement = doc.createElement("Info");
            Map map = createDictionaryForXml();
            // HashMap iteration order is unspecified, so child element order varies; the
            // constructor looks tags up by name, so order does not matter.
            Iterator iterator = map.keySet().iterator();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Element nodeElement = doc.createElement(key);
                if (key.equals("base_name")
                        || key.equals("file_name")
                        || key.equals("title")) {
                    nodeElement.setTextContent((String) map.get(key));
                } else if (key.equals("captured_date")
                        || key.equals("file_size")
                        || key.equals("duration")) {
                    // captured_date is written with Date.toString rather than the
                    // yyyyMMddHHmmssSSS form; the reader only checks that this tag exists.
                    nodeElement.setTextContent(map.get(key).toString());
                }
                rootElement.appendChild(nodeElement);
            }

            doc.appendChild(rootElement);
        } catch (ParserConfigurationException e) {
            // Returns false when no document builder can be created.
            return isSucceeded;
        }

        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(doc);
            int index = this.mFilePath.lastIndexOf(File.separator);
            String path = this.mFilePath.substring(0, index);
            File playListFile = new File(path, this.mBaseName + ".xml");
            try {
                // createNewFile returns false, not an error, when the file exists; only an
                // IOException aborts the save.
                playListFile.createNewFile();
            } catch (IOException e) {
                return isSucceeded;
            }

            StreamResult streamResult = new StreamResult(playListFile.getPath());
            try {
                transformer.transform(domSource, streamResult);
                // Success is reported only after the transform completes; transform or
                // configuration failures leave false.
                isSucceeded = true;
            } catch (TransformerException e) {
            }
        } catch (TransformerConfigurationException e) {

        }

        return isSucceeded;
    }

    /**
     * Removes the video, XML and thumbnail sharing this entry's folder and base name; needs
     * mFilePath set, and a missing file just makes File.delete return false.
     */
    public void delete() {
        int index = this.mFilePath.lastIndexOf(File.separator);
        String path = this.mFilePath.substring(0, index);
        String videoFilePath = this.mFilePath;
        String xmlFilePath = path + File.separator + this.mBaseName + ".xml";
        String thumbnailFilePath = path + File.separator + this.mBaseName + ".jpg";
        File videoFile = new File(videoFilePath);
        videoFile.delete();
        File xmlFile = new File(xmlFilePath);
        xmlFile.delete();
        File thumbnailFile = new File(thumbnailFilePath);
        thumbnailFile.delete();
    }

    public long getFileSize() {
        return this.mFileSize;
    }

    public Date getCapturedDate() {
        return this.mCapturedDate;
    }

    public String getThumbnailPath() {
        // The folder is everything before the last separator: "/a/b/clip.mp4" gives "/a/b", and
        // the JPEG there is named by mBaseName.
        int index = this.mFilePath.lastIndexOf(File.separator);
        String path = this.mFilePath.substring(0, index);
        String thumbnailPath = path + File.separator + this.mBaseName + ".jpg";

        return thumbnailPath;
    }
}
