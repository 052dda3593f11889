/*
 * Builds and sends one multipart/form-data POST over HttpURLConnection. The constructor opens the
 * output stream at once, so each add call streams its part as it is made, and finish must come
 * last. Text goes through the PrintWriter in the given charset, while file bytes go straight to
 * the raw stream. Because of that, each method flushes the writer before switching streams, which
 * keeps the bytes in order.
 */
package br.renlevex.net.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One multipart/form-data POST: fields and files are written as they are added, and finish sends the
 * closing boundary and reads the reply line by line.
 */
public class MultipartRequest {
    private static final String LINE = "\r\n";
    /**
     * Fixed once per instance, so every part and the closing line use the same boundary.
     */
    private final String boundary = "----renlevex" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream output;
    private final PrintWriter writer;

    public MultipartRequest(String requestUrl, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the output stream starts the request, so every request header must be set before
        // this line.
        output = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE);
        // A blank line separates the part's headers from its value, and the value is written as
        // given, with no escaping.
        writer.append(LINE).append(value).append(LINE);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        writer.append("--").append(boundary).append(LINE);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(uploadFile.getName()).append("\"").append(LINE);
        writer.append("Content-Type: application/octet-stream").append(LINE);
        writer.append(LINE);
        // This flush sends the headers ahead of the raw file bytes, which bypass the writer.
        writer.flush();
        try (InputStream input = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        output.flush();
        // The CRLF after the file bytes ends the part before the next boundary or the closing
        // line.
        writer.append(LINE);
        writer.flush();
    }

    /**
     * Closes the body and returns the reply's lines; any status but 200 is an IOException.
     */
    public List<String> finish() throws IOException {
        // The closing boundary carries two trailing dashes. Closing the writer also closes the
        // output stream beneath it.
        writer.append("--").append(boundary).append("--").append(LINE);
        writer.close();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned status: " + status);
        }
        List<String> response = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
        String line;
        // readLine strips the line endings, so the lines come back without them; an empty body
        // gives an empty list.
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        connection.disconnect();
        return response;
    }
}
