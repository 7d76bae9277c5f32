/*
 * Describes one file for a file-transfer SDP exchange, built either from a local path or by
 * parsing a received SDP body. The path constructor reads the file's name, MIME type, byte length,
 * modification time and the MD5 of its contents. The ByteArray constructor pulls name, type, size,
 * hash, disposition, chunk size and the zipped flag out of a= attribute lines. Both constructors
 * fill the same fields, which plain getters return and toString dumps for logging. A path-built
 * descriptor has no disposition, chunk size 0 and zipped false, and an SDP-built one has no file
 * path.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class FileSdpDescriptor {

    private String filePath;
    private String name;
    private String type;
    private String size;
    /**
     * Starts as an empty FileDates so getDates never returns null; only the path constructor
     * replaces it, and then only modified gets a value.
     */
    private FileDates dates = new FileDates();
    private String hashKey;
    private String disposition;
    private int chunkSize;
    private boolean zipped;

    /**
     * A null path or a missing file leaves every other field null, with no dates, chunkSize 0 and
     * zipped false.
     */
    public FileSdpDescriptor(String filePath){
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {

                this.filePath = filePath;
                this.name = file.getName();
                this.type = detectMimeType(file);
                // Size is the byte length as decimal text, so a 2048-byte file gives "2048".
                this.size = String.valueOf(file.length());
                this.dates = readFileDates(file);

                // Reads the whole file once to hash it, so construction time grows with the file's
                // size.
                this.hashKey = computeMd5(filePath);

            }
        }
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns a 32-character lowercase hex MD5 of the file contents, or the hex of whatever was
     * read before an error. The stream is closed once it is read to the end.
     */
    private String computeMd5(String filePath) {
        StringBuffer returnVal = new StringBuffer("");

        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(filePath);

            byte[] dataBytes = new byte[1024];

            int nread = 0;
            while ((nread = fis.read(dataBytes)) != -1){
                md.update(dataBytes, 0, nread);
            }
            fis.close();
            // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 0x0a
            // gives 10 + 256 = 266, hex "10a", then "0a"; the & 0xff first turns a negative byte
            // such as -1 into 255.
            byte[] md5InBytes = md.digest();
            //Convert the md5 bytes to string
            for (int i=0; i < md5InBytes.length; i++)
                returnVal.append(
                        Integer.toString( ( md5InBytes[i] & 0xff ) + 0x100, 16).substring( 1 ) );
        }catch(NoSuchAlgorithmException ex){
            ex.printStackTrace();

        }catch(FileNotFoundException ex){
            ex.printStackTrace();
        }catch(IOException ex){
            ex.printStackTrace();
        }

        return returnVal.toString();
    }

    /**
     * Parses a received SDP body; filePath stays null and dates keeps only null dates.
     */
    public FileSdpDescriptor(ByteArray SDPDescriptorStr){
        parseSdpAttributes(SDPDescriptorStr);
    }

    private void parseSdpAttributes(ByteArray SDPDescriptorStr) {

        ByteArray selector = new ByteArray();
        ByteArray attr = new ByteArray();

        // Reads the a=file-selector value into selector; name, type, size and hash all come from
        // this one attribute.
        SDPDescriptorStr.getStrValueUptoSlashR(
                "a=file-selector:",
                selector,
                150
        );

        String selectorStr = selector.toString();

        // The offsets assume a layout like "name:\"x.jpg\" type:..." with a quote after "name:"
        // and a quote plus space before "type:". Each following field is assumed to end one space
        // before the next key. A missing key, or keys in another order, leaves the rest null.
        try {
            this.name = selectorStr.substring(selectorStr.indexOf("name:")+6, selectorStr.indexOf("type:") - 2);
            // For "type:image/jpeg size:1234 hash:..." this gives "image/jpeg" and the next
            // statement gives "1234"; both rely on exactly one space before the following key.
            this.type = selectorStr.substring(selectorStr.indexOf("type:")+5, selectorStr.indexOf("size:") - 1);
            this.size = selectorStr.substring(
                    selectorStr.indexOf("size:")+5,
                    selectorStr.indexOf("hash:")-1
            );
        } catch (StringIndexOutOfBoundsException e) {
            Log.w("FileSDPDescriptor", "file-selector without name, type, size and hash in order: " + selectorStr);
        }

        // The hash is looked up inside the selector text after its md5 prefix, not in the whole
        // SDP body.
        selector.getStrValueUptoSlashR(
                "hash:md5:",
                attr,
                150
        );

        this.hashKey = attr.toString();
        // attr is reused for every remaining attribute, so it is reset after each value is copied
        // out.
        attr.reset();

        SDPDescriptorStr.getStrValueUptoSlashR(
                "a=file-disposition:",
                attr,
                150
        );

        this.disposition = attr.toString();
        attr.reset();

        SDPDescriptorStr.getStrValueUptoSlashR(
                "a=chunk-size:",
                attr,
                150
        );

        // Removes every non-digit before parsing, so "4096 " gives 4096. An empty or absent value
        // gives 0.
        String chunkDigits = attr.toString().replaceAll("\\D", "");
        this.chunkSize = chunkDigits.length() == 0 ? 0 : Integer.parseInt(chunkDigits);
        attr.reset();

        SDPDescriptorStr.getStrValueUptoSlashR(
                "a=zipped:",
                attr,
                150
        );

        // Only the exact text true sets the flag; any other text, such as TRUE or 1, leaves it
        // false.
        this.zipped = attr.toString().equals("true");

    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    public String getHashKey() {
        return hashKey;
    }

    public String getDisposition() {
        return disposition;
    }

    public FileDates getDates() {
        return dates;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public boolean isZipped() {
        return zipped;
    }

    @Override
    public String toString() {
        StringBuilder fileStrBuilder = new StringBuilder();
        fileStrBuilder.append("File Name : ").append(this.getName()).append("\n");
        fileStrBuilder.append("File Type : ").append(this.getType()).append("\n");
        fileStrBuilder.append("File Size : ").append(this.getSize()).append("\n");
        fileStrBuilder.append("File hashKey : ").append(this.getHashKey()).append("\n");
        fileStrBuilder.append("File Disposition : ").append(this.getDisposition()).append("\n");
        fileStrBuilder.append("File Chunk Size : ").append(this.getChunkSize()).append("\n");
        fileStrBuilder.append("File is zipped : ").append(this.isZipped()).append("\n");
        fileStrBuilder.append("File date Creation : ").append(this.getDates().created).append("\n");
        fileStrBuilder.append("File date Modified : ").append(this.getDates().modified).append("\n");
        fileStrBuilder.append("File date last Read : ").append(this.getDates().lastRead).append("\n");
        return fileStrBuilder.toString();
    }


    private String detectMimeType(File f) {

        String mimeType = "";
        try {
            // The extension is taken from the file's URL form, so a failure while building the URL
            // also falls back to application/octet-stream.
            String fileUrl = f.toURI().toURL().toString();
            Log.i("FileSDPDescriptor", "fileURL: "+fileUrl);
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
            Log.i("FileSDPDescriptor", "fileExtension: "+fileExtension);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

        } catch (Exception e) {
            e.printStackTrace();
            mimeType = "application/octet-stream";
        }

        Log.i("FileSDPDescriptor", "mimeType: "+mimeType);
        // getMimeTypeFromExtension gives null for an extension it doesn't know, for example a file
        // with no extension, so null and empty both become application/octet-stream.
        if(mimeType == null || mimeType.length() == 0) {
            mimeType = "application/octet-stream";
        }
        Log.i("FileSDPDescriptor", "mimeType: "+mimeType);

        return mimeType;
    }

    private FileDates readFileDates(File f) {

        FileDates dates = new FileDates();
        dates.created = null;
        dates.lastRead = null;
        // File.lastModified gives milliseconds since the epoch, or 0 when it can't be read, which
        // becomes a Date at the epoch; created and lastRead have no source here.
        dates.modified = new Date(f.lastModified());
        return dates;
    }

    /**
     * Inner non-static class, so each instance belongs to an enclosing descriptor; any of its
     * dates may be null.
     */
    public class FileDates {
        public Date created;
        public Date modified;
        public Date lastRead;
        public FileDates() {

        }
    }
}
