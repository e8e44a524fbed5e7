/*
 * Decrypts a string by running an external interpreter command, writing the ciphertext to its
 * standard input and taking its standard output as the plaintext. A result is returned only when
 * the process exits with code zero and printed something other than whitespace. Every other
 * outcome, including exceptions, yields null, which callers treat as a failure.
 */
package com.huawei.dj.zookeeper.tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;

/**
 * KMC 密文解析类.
 *
 */
public class KMC {

    private static final Logger LOG = Logger.getLogger(KMC.class);

    public static String decode(String codeCont) {
        String[] cmdArray = new String[]{"csbs_python", "-c", "from kmc import kmc;kmc.API().decrypt_stdin()"};
        return execute(cmdArray, codeCont);
    }

    private static String execute(String[] cmdArray, String input) {
        try {
            Process process = Runtime.getRuntime().exec(cmdArray);
            // Closing the writer here ends the child's input, so the child can finish reading
            // before its output is collected.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
                writer.write(input);
            } catch (IOException e) {
                LOG.error(e.getMessage());
            }

            // Output lines are joined without line breaks. The text is not trimmed, only checked
            // for blankness.
            String in = readStream(process.getInputStream());
            // Standard error is read after standard output and before waiting for exit. Its text
            // is never returned or logged, only the exit code.
            String err = readStream(process.getErrorStream());

            int exitCode = process.waitFor();

            if (exitCode == 0 && notEmpty(in)) {
                return in;
            }
            if (notEmpty(err)) {
                LOG.error("Decode process reported an error, exit code: " + exitCode);
            }
            return null;
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return null;
        }
    }

    private static String readStream(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        StringBuffer strbuf = null;
        try {
            strbuf = new StringBuffer();
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                strbuf.append(temp);
            }
            return strbuf.toString();
        } catch (IOException e) {
            LOG.error(e.getMessage());
            return null;
        } finally {
            closeStream(reader);
            reader = null;
            closeStream(inputStreamReader);
            inputStreamReader = null;
            closeStream(inputStream);
            inputStream = null;
        }
    }

    private static void closeStream(Closeable stream) {
        if (null != stream) {
            try {
                stream.close();
                stream = null;
            } catch (IOException e) {
                LOG.error(e.getMessage());
            }
        }
    }

    private static boolean notEmpty(String str) {
        return (str != null) && (str.trim().length() > 0);
    }
}
