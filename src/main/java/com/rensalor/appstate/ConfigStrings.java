package com.rensalor.appstate;

/**
 * Plain mutable bean of independent string settings with no synchronization. Every field starts
 * null and setters store values unchecked, including null or empty, so callers must handle null
 * from any getter. No field depends on another, so they can be set in any order.
 */
public final class ConfigStrings {
	private String checkTime;
	private String imageUrl;
	private String apkUrl;
	private String marketCmd;
	private String url;
	private String opcode;
	private String packageName;
	private String channel;
	private String target;
	private String adVersion;
	private String apkName;
	private String imageName;
	private String content;
	private String title;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getImageName() {
		return imageName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public String getApkName() {
		return apkName;
	}

	public void setAdVersion(String adVersion) {
		this.adVersion = adVersion;
	}

	public String getAdVersion() {
		return adVersion;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannel() {
		return channel;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setOpcode(String opcode) {
		this.opcode = opcode;
	}

	public String getOpcode() {
		return opcode;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setMarketCmd(String marketCmd) {
		this.marketCmd = marketCmd;
	}

	public String getMarketCmd() {
		return marketCmd;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setCheckTime(String checkTime) {
		this.checkTime = checkTime;
	}

	public String getCheckTime() {
		return checkTime;
	}
}
