// Stand-in for the sign-in/security layer's uploaded file: a temp file and the names it came with.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

    private final String fieldName;
    private final File uploadedFile;
    private final String fileName;
    private final String contentType;

    public UploadedFileItem(String fieldName, File uploadedFile, String fileName, String contentType) {
        this.fieldName = fieldName;
        this.uploadedFile = uploadedFile;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public String getFileName() {
        return fileName;
    }

    public String getRequestContentType() {
        return contentType;
    }
}
