/*
 * Helpers shared by the archive and servlet tests. zip builds an in-memory archive from name/text
 * pairs and can also write it to disk. oversize makes a file one byte past the size limit. waitFor
 * polls a condition for about ten seconds. post drives a servlet with proxy request and response
 * objects and returns the status, content type and body. The helpers keep no shared state; each
 * call builds its own streams and maps.
 */
package com.me.opmanager.extranet;

import static org.junit.Assert.assertTrue;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.*;
import javax.servlet.http.*;

public class TestFiles {

    /** A zip of these names and texts, written to file unless null. */
    public static byte[] zip(File file, String... namesAndTexts) throws IOException {
        // Entries come as alternating name and text, and an odd count throws
        // ArrayIndexOutOfBoundsException on the missing text. Each text is written with the
        // platform default charset.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        // The bytes are read only after the try block has closed the ZipOutputStream, because
        // closing writes the zip's central directory. Parent folders are created so nested targets
        // such as files/region/z1.zip can be written.
        if (file != null) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes.toByteArray());
        }
        return bytes.toByteArray();
    }

    /** A sparse file just over the 50 MB limit in conf. */
    public static File oversize(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // 50L << 20 is 52,428,800 bytes, so the length is 52,428,801. setLength extends the
            // file without writing data, which keeps the disk cost small where the file system
            // supports sparse files.
            raf.setLength((50L << 20) + 1);
        }
        return file;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times with 100 ms sleeps, about ten seconds in all, and stops as soon
        // as the condition holds. The final assertTrue checks once more, so a condition that turns
        // true during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The servlet's answer (status, content type, body) to a POST of body with these headers. */
    public static String[] post(HttpServlet servlet, byte[] body, String... headers) throws Exception {
        // Headers come as alternating name and value, and a repeated name overwrites the earlier
        // value.
        Map<String, String> h = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            h.put(headers[i], headers[i + 1]);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(out);
        // The status starts as "200" and changes only if the servlet calls setStatus or sendError,
        // so a body written with no status reads as a success.
        String[] answer = {"200", null, null}; // status, type, body
        // read returns -1 once the body bytes are used up, which ends the servlet's read loop even
        // though isFinished always answers false.
        ServletInputStream sin = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return false; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
        ServletOutputStream sout = new ServletOutputStream() {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
        // One handler serves both proxies and dispatches only on the method name. Request and
        // response calls therefore share the header map and the answer array, and any unlisted
        // method, such as getParameter, yields null.
        InvocationHandler both = (p, m, a) -> {
            switch (m.getName()) {
                case "getMethod": return "POST";
                case "getHeader": return h.get(a[0]);
                case "getContentType": return h.get("Content-Type");
                case "getInputStream": return sin;
                case "getOutputStream": return sout;
                case "getWriter": return writer;
                case "sendError": case "setStatus": answer[0] = a[0].toString(); return null;
                // setContentType falls out of the switch to the shared return null.
                case "setContentType": answer[1] = (String) a[0];
            }
            return null;
        };
        ClassLoader cl = TestFiles.class.getClassLoader();
        servlet.service((HttpServletRequest) Proxy.newProxyInstance(cl, new Class[]{HttpServletRequest.class}, both),
                (HttpServletResponse) Proxy.newProxyInstance(cl, new Class[]{HttpServletResponse.class}, both));
        // Flushing the PrintWriter first moves text written through getWriter into the byte
        // stream. ISO-8859-1 maps each byte to one char, so a zip body can be compared with new
        // String(zipBytes, "ISO-8859-1").
        writer.flush();
        answer[2] = out.toString("ISO-8859-1");
        return answer;
    }
}
