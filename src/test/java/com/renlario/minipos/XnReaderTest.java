/*
 * Runs PosCommands against the XnReader that AppTestSupport.xnReader sets up under a fixed name
 * and address, using the calls the app makes. connect must succeed before any other command.
 * loadKeys installs a main key and then the PIN key encrypted under it, which the card test needs
 * before encryptPin. tearDown disconnects, stops the reader and clears the reader properties so
 * each test starts with no link. The tdes and hex helpers rebuild expected keys and PIN blocks
 * apart from the reader, and XnFrameTest also uses hex.
 */
package com.renlario.minipos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.command.SdkManager;
import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.CommandBuilder;
import com.renlario.minipos.pub.EncryptPinResult;
import com.renlario.minipos.pub.IcPublicKeyResult;
import com.renlario.minipos.pub.MainKeyResult;
import com.renlario.minipos.pub.PosCommands;
import com.renlario.minipos.pub.ReadCardTrackResult;
import com.renlario.minipos.pub.SwipeCardMessage;
import com.renlario.minipos.pub.TerminalSnResult;
import com.renlario.minipos.pub.WorkKeyResult;
import com.td.three.mmb.pay.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import reader.XnReader;

/**
 * The app's XN reader path (SDK_FLAG 02): PosCommands over BluetoothService's SPP socket to the
 * reader stand-in, with the calls and arguments of BluetoothBindActivity and SwingLDCardActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class XnReaderTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String NAME = "XN-BT-0001";

    private Application context;
    private XnReader reader;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The reader exists under NAME and MAC before any connect, so connectPos reaches it with
        // those values.
        reader = AppTestSupport.xnReader(NAME, MAC);
    }

    @After
    public void tearDown() {
        PosCommands.disconnectPos(context);
        reader.stop();
        // Clears the name and address properties so that a later test does not see this reader's
        // values.
        System.clearProperty("reader.name");
        System.clearProperty("reader.address");
    }

    /** Connected to the reader stand-in as BluetoothBindActivity$33 connects. */
    private void connect() {
        // connected reports that the SPP socket came up, and isPosConnected checks the state
        // PosCommands keeps for the context.
        assertTrue(PosCommands.connectPos(context, MAC, NAME).connected);
        assertTrue(PosCommands.isPosConnected(context));
    }

    @Test
    public void connectsReadsTheSerialNumberAndBeeps() {
        connect();
        TerminalSnResult sn = PosCommands.getDeviceInfo(context);
        assertEquals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR, sn.commResult);
        assertEquals("XN2016000000001", sn.serialNumber);
        assertEquals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR, PosCommands.beep(context, 1, 50, 300, 1000).commResult);
        // The reader counts beep commands, so the single call must leave beeps at 1.
        assertEquals(1, reader.beeps);
    }

    @Test
    public void loadsTheMainKeyAndThePinKey() throws Exception {
        connect();
        byte[] plainPinKey = hex("0123456789ABCDEFFEDCBA9876543210");
        loadKeys(plainPinKey);
        // The reader's pinKey() must equal the clear key that loadKeys encrypted under the main
        // key, which shows the reader decrypted the load correctly.
        assertArrayEquals(plainPinKey, reader.pinKey());
    }

    @Test
    public void loadsTheCaPublicKeyAndTheAid() {
        connect();
        // First CAPK and AID of SwingLDCardActivity.ICPublicKeyManage / ICAidManage.
        IcPublicKeyResult key = PosCommands.icPublicKeyAction(context, BluetoothCommEnum.ICPUBLICKEYACTION.ADD, hex(
                "9F0605A0000003339F220108DF05083230333031323330DF060101DF070101DF028190B61645EDFD5498FB246444037A0FA18C0F101EBD8EFA54573CE6E6A7FBF63ED21D66340852B0211CF5EEF6A1CD989F66AF21A8EB19DBD8DBC3706D135363A0D683D046304F5A836BC1BC632821AFE7A2F75DA3C50AC74C545A754562204137169663CFCC0B06E67E2109EBA41BC67FF20CC8AC80D7B6EE1A95465B3B2657533EA56D92D539E5064360EA4850FED2D1BFDF040103DF0314EE23B616C95C02652AD18860E48787C079E8E85A"));
        assertEquals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR, key.commResult);
        CommandBuilder aid = PosCommands.icAidAction(context, BluetoothCommEnum.ICAIDACTION.ADD, hex(
                "9F0608A000000333010101DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000"));
        assertEquals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR, aid.commResult);
        // Each add leaves one entry in the reader's lists, so a second add or a refused one shows
        // up here.
        assertEquals(Arrays.asList("A00000033308"), reader.caPublicKeys);
        assertEquals(Arrays.asList("A000000333010101"), reader.aids);
    }

    @Test
    public void readsTheTestCardAndEncryptsThePin() throws Exception {
        // Set before connecting so the reader's test card carries this PAN and expiry; finally
        // clears them so they cannot leak into other tests.
        System.setProperty("reader.card.pan", "6228480010000000017");
        System.setProperty("reader.card.expiry", "2712");
        try {
            connect();
            byte[] plainPinKey = hex("1111111111111111FEDCBA9876543210");
            loadKeys(plainPinKey);
            // SwingLDCardActivity.waitingcardXN, magnetic card, then handler case 16.
            SwipeCardMessage m = PosCommands.swipeCardWithMode(context, "消费", 1500L, 10,
                    BluetoothCommEnum.OPENCARDTYPE.COMBINED, "开启读卡器", BluetoothCommEnum.TRADEDISMODE.TRADEDISTYPE);
            assertEquals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR, m.commResult);
            assertEquals(BluetoothCommEnum.SWIPECARDTYPE.MAGCARD, m.swipeCardType);
            ReadCardTrackResult track = PosCommands.readCardTrack(context, BluetoothCommEnum.READCARDTRACK.COMBINED, BluetoothCommEnum.PANMASK.NOMASK);
            assertEquals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR, track.commResult);
            assertEquals("6228480010000000017", track.pan);
            assertEquals("6228480010000000017=27121010000000000", track.track2);
            assertEquals("2712", track.time);
            // A card with no track 3 gives an empty string, not null.
            assertEquals("", track.track3);
            byte[] pin = "123456".getBytes();
            byte[] cardNo = track.pan.getBytes();
            EncryptPinResult r = PosCommands.encryptPin(context, pin, pin.length, cardNo, cardNo.length);
            assertEquals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR, r.commResult);
            // ISO 9564 format 0: PIN field 06123456FFFFFFFF xor PAN field 0000 + 12 digits before the check digit.
            byte[] block = hex("06123456FFFFFFFF");
            // The 12 digits before the check digit: 6228480010000000017 loses its final 7, and the
            // last 12 digits of the rest are 001000000001.
            byte[] panField = hex("0000001000000001");
            for (int i = 0; i < 8; i++) {
                block[i] ^= panField[i];
            }
            // The expected block is encrypted with the clear PIN key, so it matches only if the
            // reader recovered that key and built format 0.
            assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, plainPinKey, block), r.pinBlock);
        } finally {
            System.clearProperty("reader.card.pan");
            System.clearProperty("reader.card.expiry");
        }
    }

    @Test
    public void aSilentReaderEndsTheWaitWithATimeout() {
        // The link is up but nothing answers at the far end.
        reader.stop();
        assertTrue(PosCommands.connectPos(context, MAC, NAME).connected);
        SdkManager manager = new SdkManager(context);
        // A timeout of 1 keeps the wait short; finally puts back 60 even when the assertion fails.
        manager.setTimeout(1);
        try {
            assertEquals((byte) SdkManager.ERR_TIMEOUT, ((Byte) manager.sendCommand(SdkManager.CMD_GET_DEVINFO, new HashMap<String, Object>()).get("result")).byteValue());
        } finally {
            manager.setTimeout(60);
        }
    }

    /** BluetoothBindActivity.loadXNPinKey: main key (8 + 8 + 4 check bytes), then the PIN key three times. */
    private void loadKeys(byte[] plainPinKey) throws Exception {
        // The first 16 bytes are the key the reader ends up holding, so the PIN key is encrypted
        // under them below; the last four are the check bytes, all zero here.
        byte[] mainKey = hex("00112233445566778899AABBCCDDEEFF00000000");
        MainKeyResult mainKeyResult = PosCommands.loadMainKey(context, BluetoothCommEnum.MAINKEYENCRYPT.KEK,
                BluetoothCommEnum.KEYINDEX.INDEX0, BluetoothCommEnum.MAINKEYTYPE.DOUBLE,
                Arrays.copyOfRange(mainKey, 0, 8), Arrays.copyOfRange(mainKey, 8, 16), Arrays.copyOfRange(mainKey, 16, 20));
        assertEquals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR, mainKeyResult.commResult);
        assertTrue(mainKeyResult.success);
        byte[] pinKey = new byte[20];
        // Only the first 16 bytes of the 20-byte entry hold the encrypted key, and the four bytes
        // after them stay zero.
        System.arraycopy(tdes(Cipher.ENCRYPT_MODE, Arrays.copyOf(mainKey, 16), plainPinKey), 0, pinKey, 0, 16);
        byte[] workKey = new byte[60];
        // The 60-byte work key repeats that 20-byte entry at offsets 0, 20 and 40.
        for (int i = 0; i < 3; i++) {
            System.arraycopy(pinKey, 0, workKey, 20 * i, 20);
        }
        WorkKeyResult workKeyResult = PosCommands.saveWorkKey(context, BluetoothCommEnum.KEYINDEX.INDEX0,
                BluetoothCommEnum.WORKKEYTYPE.DOUBLEMAG, workKey, workKey.length);
        assertEquals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR, workKeyResult.commResult);
        assertTrue(workKeyResult.success);
    }

    /**
     * Expands the 16-byte key K1K2 to K1K2K1 for DESede in ECB without padding, so data must be a
     * multiple of 8 bytes.
     */
    private static byte[] tdes(int mode, byte[] key16, byte[] data) throws Exception {
        byte[] k = new byte[24];
        System.arraycopy(key16, 0, k, 0, 16);
        System.arraycopy(key16, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    /**
     * Reads two hex digits per byte; an odd-length string loses its last digit, and a non-hex pair
     * throws NumberFormatException.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
