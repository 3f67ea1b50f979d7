/*
 * On open, the saved type is read and every radio whose tag equals it is checked; save, back and
 * title taps go to separate listeners. saveConfig overwrites the file and readConfig returns the
 * text before the end marker, so a setting counts only once the marker is written.
 */
package dalbelia.idcard.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;

import com.xyf.app.ts.pay.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Recognition settings: the card type to read, saved as "<type>==##END" in the app's files
 * (idcard_cfg.txt) and checked again when the screen opens.
 */
public class IDCardCfg extends Activity {
	RadioButton typeRadio1, typeRadio2, typeRadio3, typeRadio4, typeRadio5, typeRadio6, typeRadio7,
			typeRadio8, typeRadio9, typeRadio10, typeRadio11, typeRadio12, typeRadio13, typeRadio14,
			typeRadio15, typeRadio16, typeRadio1100, typeRadio1000, typeRadio1003, typeRadio1004;

	static final String CONFIG_FILE = "idcard_cfg.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.idcard_cfg);
		// Each assignment fills a field and the array in one pass, so the loop below covers all
		// twenty buttons.
		RadioButton[] radios = {
				typeRadio1 = radio(R.id.idcard_type_1), typeRadio2 = radio(R.id.idcard_type_2),
				typeRadio3 = radio(R.id.idcard_type_3), typeRadio4 = radio(R.id.idcard_type_4),
				typeRadio5 = radio(R.id.idcard_type_5), typeRadio6 = radio(R.id.idcard_type_6),
				typeRadio7 = radio(R.id.idcard_type_7), typeRadio8 = radio(R.id.idcard_type_8),
				typeRadio9 = radio(R.id.idcard_type_9), typeRadio10 = radio(R.id.idcard_type_10),
				typeRadio11 = radio(R.id.idcard_type_11), typeRadio12 = radio(R.id.idcard_type_12),
				typeRadio13 = radio(R.id.idcard_type_13), typeRadio14 = radio(R.id.idcard_type_14),
				typeRadio15 = radio(R.id.idcard_type_15), typeRadio16 = radio(R.id.idcard_type_16),
				typeRadio1100 = radio(R.id.idcard_type_1100), typeRadio1000 = radio(R.id.idcard_type_1000),
				typeRadio1003 = radio(R.id.idcard_type_1003), typeRadio1004 = radio(R.id.idcard_type_1004)};
		String saved = readConfig();
		for (RadioButton r : radios) {
			// Only a String tag can match; a button with no tag or a tag of another type is never
			// checked, and two buttons with the saved tag would both be checked.
			if (saved.equals(r.getTag())) {
				r.setChecked(true);
			}
		}
		findViewById(R.id.idcard_cfg_save).setOnClickListener(new SaveClickListener(this));
		findViewById(R.id.idcard_cfg_back).setOnClickListener(new FinishClickListener(this));
		findViewById(R.id.idcard_cfg_title).setOnClickListener(new EmptyClickListener(this));
	}

	private RadioButton radio(int id) {
		return (RadioButton) findViewById(id);
	}

	/** Writes the setting; true when it was written whole. */
	boolean saveConfig(String content) throws IOException {
		File file = new File(getFilesDir(), CONFIG_FILE);
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		// Opening the stream replaces any earlier content, and the stream is closed before the
		// length check.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		// Compares the bytes on disk with the UTF-8 bytes, where a Chinese character counts as
		// three.
		return file.length() == bytes.length;
	}

	/** The saved card type, or "" when none is saved. */
	String readConfig() {
		File file = new File(getFilesDir(), CONFIG_FILE);
		try {
			String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			int end = s.indexOf("==##END");
			// Text before the first marker: "2==##END" gives "2", and a file without the marker
			// gives "".
			return end < 0 ? "" : s.substring(0, end);
		} catch (IOException e) {
			return "";
		}
	}
}
