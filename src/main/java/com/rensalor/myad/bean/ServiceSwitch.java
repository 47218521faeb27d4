/*
 * Serializable bean of five on/off flags, each false until set; the getters use the get prefix
 * rather than is.
 */
package com.rensalor.myad.bean;

import java.io.Serializable;

/**
 * 服务开关, 由 ServiceSwitchStore 存取
 */
public class ServiceSwitch implements Serializable {
	/**
	 * A fixed serialVersionUID keeps switches that were already serialized readable after
	 * compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
	private boolean lib;
	private boolean sdk;
	private boolean image;
	private boolean outimage;
	private boolean apk;

	public boolean getLib() {
		return lib;
	}

	public void setLib(boolean lib) {
		this.lib = lib;
	}

	public boolean getSdk() {
		return sdk;
	}

	public void setSdk(boolean sdk) {
		this.sdk = sdk;
	}

	public boolean getImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public boolean getOutimage() {
		return outimage;
	}

	public void setOutimage(boolean outimage) {
		this.outimage = outimage;
	}

	public boolean getApk() {
		return apk;
	}

	public void setApk(boolean apk) {
		this.apk = apk;
	}
}
