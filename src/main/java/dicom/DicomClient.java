package dicom;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * A DICOM service user (PS3.7, PS3.8): queries a modality worklist with C-FIND and stores files with
 * C-STORE, one association for each call.
 */
public class DicomClient {

    static final String WORKLIST_FIND = "1.2.840.10008.5.1.4.31";

    /**
     * Asks the worklist at host:port for the scheduled steps that match the filters; an empty filter
     * matches everything. Names match as prefixes, the id exactly, the dates (yyyyMMdd) as a range. Each entry
     * goes to listener.onResult, then onResult(null) ends the query; a failure goes to onError.
     */
    public static void queryWorklist(Context context, String host, int port, String calledAeTitle, String callingAeTitle,
                                      String patientName, String patientId, String startDate, String endDate,
                                      String physician, DicomListener listener) {
        String dates = startDate.replaceAll("\\D", "") + "-" + endDate.replaceAll("\\D", "");
        try (Association as = new Association(host, port, calledAeTitle, callingAeTitle, WORKLIST_FIND,
                DicomIO.EXPLICIT_LE, DicomIO.IMPLICIT_LE)) {
            boolean explicit = !as.implicit;
            ByteArrayOutputStream step = new ByteArrayOutputStream();
            put(step, Tag.Modality, "CS", "", explicit);
            put(step, Tag.ScheduledStationAETitle, "AE", "", explicit);
            put(step, Tag.ScheduledProcedureStepStartDate, "DA", "-".equals(dates) ? "" : dates, explicit);
            put(step, Tag.ScheduledProcedureStepStartTime, "TM", "", explicit);
            put(step, Tag.ScheduledPerformingPhysicianName, "PN", prefix(physician), explicit);
            put(step, Tag.ScheduledProcedureStepDescription, "LO", "", explicit);
            put(step, Tag.ScheduledProcedureStepID, "SH", "", explicit);
            put(step, Tag.ScheduledStationName, "SH", "", explicit);
            ByteArrayOutputStream keys = new ByteArrayOutputStream();
            put(keys, Tag.AccessionNumber, "SH", "", explicit);
            put(keys, Tag.ReferringPhysicianName, "PN", "", explicit);
            put(keys, Tag.PatientName, "PN", prefix(patientName), explicit);
            put(keys, Tag.PatientID, "LO", patientId, explicit);
            put(keys, Tag.PatientBirthDate, "DA", "", explicit);
            put(keys, Tag.PatientSex, "CS", "", explicit);
            put(keys, Tag.MedicalAlerts, "LO", "", explicit);
            put(keys, Tag.Allergies, "LO", "", explicit);
            put(keys, Tag.StudyInstanceUID, "UI", "", explicit);
            put(keys, Tag.RequestingPhysician, "PN", "", explicit);
            DicomIO.put(keys, Tag.ScheduledProcedureStepSequence, "SQ", DicomIO.item(step), explicit);
            as.send(command(0x0020, WORKLIST_FIND, null), keys.toByteArray());
            while (true) {
                Attributes rsp = as.receiveCommand();
                int status = rsp.getInt(0x00000900, -1);
                if (status != 0xFF00 && status != 0xFF01) {
                    as.release();
                    if (status != 0)
                        throw new IOException("C-FIND failed, status 0x" + Integer.toHexString(status));
                    break;
                }
                byte[] data = as.receive(false);
                Attributes entry = new Attributes();
                DicomIO.read(data, 0, data.length, !as.implicit, entry);
                listener.onResult(entry);
            }
            listener.onResult(null);
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    /**
     * Sends the file of that name in the "dcm" folder of the app's external files directory. Returns
     * true when the peer stored it (success or warning status).
     */
    public static boolean store(Context context, String host, int port, String calledAeTitle, String callingAeTitle, String fileName) {
        try {
            byte[] file = Files.readAllBytes(new File(new File(context.getExternalFilesDir(null), "dcm"), fileName).toPath());
            if (file.length < 144 || !"DICM".equals(new String(file, 128, 4, StandardCharsets.US_ASCII)))
                throw new IOException(fileName + " is not a DICOM file");
            int metaEnd = 144 + (int) DicomIO.u32(file, 140);
            Attributes meta = new Attributes();
            DicomIO.read(file, 132, metaEnd, true, meta);
            String sopClass = meta.getString(0x00020002);
            try (Association as = new Association(host, port, calledAeTitle, callingAeTitle, sopClass, meta.getString(0x00020010))) {
                as.send(command(0x0001, sopClass, meta.getString(0x00020003)), Arrays.copyOfRange(file, metaEnd, file.length));
                int status = as.receiveCommand().getInt(0x00000900, -1);
                as.release();
                return status == 0 || (status & 0xF000) == 0xB000;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** A name or id as a prefix match ("Smith" finds "Smith^John"); empty stays empty (universal match). */
    private static String prefix(String s) {
        return s.isEmpty() ? "" : s + "*";
    }

    private static void put(ByteArrayOutputStream out, int tag, String vr, String value, boolean explicit) {
        DicomIO.put(out, tag, vr, DicomIO.text(value, vr), explicit);
    }

    /** A request command set (implicit VR): C-FIND-RQ (0x0020) or C-STORE-RQ (0x0001), with a data set. */
    private static byte[] command(int field, String sopClass, String sopInstance) {
        ByteArrayOutputStream elements = new ByteArrayOutputStream();
        DicomIO.put(elements, 0x00000002, "UI", DicomIO.text(sopClass, "UI"), false);
        DicomIO.put(elements, 0x00000100, "US", DicomIO.us(field), false);
        DicomIO.put(elements, 0x00000110, "US", DicomIO.us(1), false);
        DicomIO.put(elements, 0x00000700, "US", DicomIO.us(0), false);
        DicomIO.put(elements, 0x00000800, "US", DicomIO.us(1), false);
        if (sopInstance != null)
            DicomIO.put(elements, 0x00001000, "UI", DicomIO.text(sopInstance, "UI"), false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DicomIO.put(out, 0x00000000, "UL", DicomIO.ul(elements.size()), false);
        out.write(elements.toByteArray(), 0, elements.size());
        return out.toByteArray();
    }

    /** One association with one presentation context (id 1), over the upper layer protocol of PS3.8. */
    private static class Association implements Closeable {
        private final Socket socket = new Socket();
        private DataInputStream in;
        private OutputStream out;
        private final ArrayDeque<byte[]> pdvs = new ArrayDeque<>();
        private int maxPdu = 16384;
        boolean implicit;

        Association(String host, int port, String calledAeTitle, String callingAeTitle, String sopClass, String... transferSyntaxes) throws IOException {
            try {
                open(host, port, calledAeTitle, callingAeTitle, sopClass, transferSyntaxes);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }

        private void open(String host, int port, String calledAeTitle, String callingAeTitle, String sopClass, String... transferSyntaxes) throws IOException {
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(30000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();

            ByteArrayOutputStream rq = new ByteArrayOutputStream();
            rq.write(new byte[]{0, 1, 0, 0}, 0, 4);
            rq.write(aeTitle(calledAeTitle), 0, 16);
            rq.write(aeTitle(callingAeTitle), 0, 16);
            rq.write(new byte[32], 0, 32);
            item(rq, 0x10, ascii("1.2.840.10008.3.1.1.1"));
            ByteArrayOutputStream pc = new ByteArrayOutputStream();
            pc.write(new byte[]{1, 0, 0, 0}, 0, 4);
            item(pc, 0x30, ascii(sopClass));
            for (String ts : transferSyntaxes)
                item(pc, 0x40, ascii(ts));
            item(rq, 0x20, pc.toByteArray());
            ByteArrayOutputStream user = new ByteArrayOutputStream();
            item(user, 0x51, new byte[]{0, 0, 0x40, 0});
            item(user, 0x52, ascii(DicomIO.IMPLEMENTATION_UID));
            item(rq, 0x50, user.toByteArray());
            pdu(0x01, rq.toByteArray());

            int type = in.readUnsignedByte();
            byte[] ac = readPdu();
            if (type != 0x02)
                throw new IOException("association " + (type == 0x03 ? "rejected" : "failed") + " by " + host + ":" + port);
            String accepted = null;
            for (int p = 68; p + 4 <= ac.length; p += 4 + u16be(ac, p + 2)) {
                if (ac[p] == 0x21 && ac[p + 6] == 0)
                    accepted = new String(ac, p + 12, u16be(ac, p + 10), StandardCharsets.US_ASCII).trim();
                for (int q = p + 4; ac[p] == 0x50 && q < p + 4 + u16be(ac, p + 2); q += 4 + u16be(ac, q + 2))
                    if (ac[q] == 0x51 && u32be(ac, q + 4) != 0)
                        maxPdu = u32be(ac, q + 4);
            }
            if (accepted == null)
                throw new IOException(host + ":" + port + " does not accept " + sopClass);
            implicit = DicomIO.IMPLICIT_LE.equals(accepted);
        }

        /** Sends a command set, then its data set, in P-DATA-TF PDUs no larger than the peer accepts. */
        void send(byte[] command, byte[] data) throws IOException {
            fragments(command, 0x01);
            fragments(data, 0x00);
        }

        private void fragments(byte[] value, int control) throws IOException {
            int max = Math.min(maxPdu, 1 << 20) - 6;
            for (int off = 0; off == 0 || off < value.length; off += max) {
                int n = Math.min(max, value.length - off);
                boolean last = off + n >= value.length;
                ByteArrayOutputStream pdv = new ByteArrayOutputStream();
                pdv.write(new byte[]{(byte) ((n + 2) >>> 24), (byte) ((n + 2) >>> 16), (byte) ((n + 2) >>> 8), (byte) (n + 2), 1,
                        (byte) (control | (last ? 0x02 : 0))}, 0, 6);
                pdv.write(value, off, n);
                pdu(0x04, pdv.toByteArray());
            }
        }

        Attributes receiveCommand() throws IOException {
            byte[] b = receive(true);
            Attributes command = new Attributes();
            DicomIO.read(b, 0, b.length, false, command);
            return command;
        }

        /** The fragments of the next command set (or data set), joined. */
        byte[] receive(boolean command) throws IOException {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            while (true) {
                while (pdvs.isEmpty()) {
                    int type = in.readUnsignedByte();
                    byte[] pdu = readPdu();
                    if (type != 0x04)
                        throw new IOException(type == 0x07 ? "association aborted by the peer" : "unexpected PDU type " + type);
                    for (int p = 0; p + 6 <= pdu.length; p += 4 + u32be(pdu, p))
                        pdvs.add(Arrays.copyOfRange(pdu, p + 4, p + 4 + u32be(pdu, p)));
                }
                byte[] pdv = pdvs.poll();
                if (((pdv[1] & 0x01) != 0) != command)
                    throw new IOException("unexpected " + (command ? "data set" : "command"));
                value.write(pdv, 2, pdv.length - 2);
                if ((pdv[1] & 0x02) != 0)
                    return value.toByteArray();
            }
        }

        void release() throws IOException {
            pdu(0x05, new byte[4]);
            in.readUnsignedByte();
            readPdu();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }

        private byte[] readPdu() throws IOException {
            in.readUnsignedByte();
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return b;
        }

        private void pdu(int type, byte[] value) throws IOException {
            int n = value.length;
            out.write(new byte[]{(byte) type, 0, (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
            out.write(value);
            out.flush();
        }

        private static void item(ByteArrayOutputStream out, int type, byte[] value) {
            out.write(type);
            out.write(0);
            out.write(value.length >>> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
        }

        private static byte[] aeTitle(String s) {
            byte[] b = Arrays.copyOf(ascii(s), 16);
            for (int i = s.length(); i < 16; i++)
                b[i] = ' ';
            return b;
        }

        private static byte[] ascii(String s) {
            return s.getBytes(StandardCharsets.US_ASCII);
        }

        private static int u16be(byte[] b, int i) {
            return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
        }

        private static int u32be(byte[] b, int i) {
            return u16be(b, i) << 16 | u16be(b, i + 2);
        }
    }
}
