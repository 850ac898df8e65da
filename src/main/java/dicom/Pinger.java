package dicom;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Pings a host with the system's ping command. */
public class Pinger {

    public static class Result {
        public int exitCode;
        /** ping's output, ending with its "--- ... ping statistics ---" summary; "" when ping did not run. */
        public String output = "";
        public String address;
    }

    /** Sends three echo requests and waits at most five seconds. exitCode is -1 when ping could not run. */
    public static Result ping(String address) {
        Result result = new Result();
        result.address = address;
        try {
            Process process = new ProcessBuilder("ping", "-c", "3", "-w", "5", address).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            }
            result.exitCode = process.waitFor();
            result.output = out.toString();
        } catch (Exception e) {
            result.exitCode = -1;
        }
        return result;
    }
}
