// Stand-in for the sign-in/security layer's request wrapper: the upload stream or the multipart
// files saved as temp files, and XML parameters parsed.
package com.adventnet.iam.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        return request instanceof SecurityRequestWrapper ? (SecurityRequestWrapper) request : new SecurityRequestWrapper(request);
    }

    private static File saveToTempFile(InputStream in) throws java.io.IOException {
        File file = File.createTempFile("upload", ".tmp");
        file.deleteOnExit();
        try (InputStream source = in) {
            Files.copy(source, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    public UploadedFileItem getStreamContentAsFile() throws java.io.IOException {
        return new UploadedFileItem(null, saveToTempFile(getInputStream()), getHeader("FILENAME"), getContentType());
    }

    public List<UploadedFileItem> getMultipartFiles() throws java.io.IOException {
        List<UploadedFileItem> items = new ArrayList<>();
        try {
            for (Part part : getParts()) {
                if (part.getSubmittedFileName() != null) {
                    items.add(new UploadedFileItem(part.getName(), saveToTempFile(part.getInputStream()), part.getSubmittedFileName(), part.getContentType()));
                }
            }
        } catch (javax.servlet.ServletException e) {
            throw new java.io.IOException(e);
        }
        return items;
    }

    /** The parameter parsed as XML, or null when it is absent or not well-formed. */
    public Element getXMLParameter(String name) {
        String value = getParameter(name);
        if (value == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }
}
