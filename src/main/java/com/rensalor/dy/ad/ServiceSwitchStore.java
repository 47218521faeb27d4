package com.rensalor.dy.ad;

import com.rensalor.myad.bean.ServiceSwitch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public final class ServiceSwitchStore {
	/**
	 * Built once at class load by plain concatenation, so storageDir must end with a separator.
	 */
	private static String switchFile = AdAssets.storageDir + "switch_service.bin";

	/**
	 * Returns null when the file is missing or unreadable. Errors are logged, never thrown.
	 */
	private static ServiceSwitch readSwitch() {
		ServiceSwitch rs = null;
		try {
			File f = new File(switchFile);

			if (!f.exists()) {
				return null;
			}
			// Only ServiceSwitch and Boolean may be deserialized. Adding a field of another type
			// to ServiceSwitch needs this list extended, or every read fails.
			ObjectInputStream oos = new ObjectInputStream(new FileInputStream(f)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(ServiceSwitch.class.getName()) && !name.equals(Boolean.class.getName())) {
						throw new InvalidClassException(name, "unexpected class in switch file");
					}
					return super.resolveClass(desc);
				}
			};
			rs = (ServiceSwitch) oos.readObject();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logMessage(1, "读取文件异常");
		}
		return rs;
	}

	/**
	 * Unknown keys, or a missing file, yield d.
	 */
	public static boolean getSwitch(String key, boolean d) {
		boolean v = d;
		ServiceSwitch rs = readSwitch();
		if (rs != null) {
			if (key.equals("lib"))
				v = rs.getLib();
			else if (key.equals("sdk")) {
				v = rs.getSdk();
			} else if (key.equals("image"))
				v = rs.getImage();
			else if (key.equals("outimage"))
				v = rs.getOutimage();
			else if (key.equals("apk")) {
				v = rs.getApk();
			}

		}

		return v;
	}

	/**
	 * Rewrites the whole object, so concurrent setters can lose updates. An unknown key rewrites
	 * it unchanged.
	 */
	public static void setSwitch(String key, boolean d) {
		ServiceSwitch rs = readSwitch();
		if (rs == null)
			rs = new ServiceSwitch();
		if (key.equals("lib"))
			rs.setLib(d);
		else if (key.equals("sdk"))
			rs.setSdk(d);
		else if (key.equals("image"))
			rs.setImage(d);
		else if (key.equals("outimage"))
			rs.setOutimage(d);
		else if (key.equals("apk")) {
			rs.setApk(d);
		}
		try {
			// The directory must exist before the stream opens.
			File folder = new File(AdAssets.storageDir);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File f = new File(switchFile);
			ObjectOutputStream write = new ObjectOutputStream(new FileOutputStream(f));
			write.writeObject(rs);
			write.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logMessage(1, "写入文件异常");
		}
	}
}
