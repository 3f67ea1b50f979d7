// Stand-in for the Landi AndComLib file logger (com.landicorp.log.FileLogger): appends lines to
// AndComLib/log.txt on the external storage.
package com.landicorp.log;

import com.landicorp.storage.StoragePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
	public static synchronized void write(String tag, String msg) {
		File file = new File(new StoragePath().getSdPath() + "AndComLib/log.txt");
		file.getParentFile().mkdirs();
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + tag + " " + msg + "\r\n";
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(line.getBytes("UTF-8"));
		} catch (IOException e) {
			Logger2.error(tag, "FileLogger: " + e);
		}
	}
}
