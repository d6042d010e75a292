package com.valrodex.wukong.model;

/**
 * skinname has no default and is null until set, while both paths start as ""; skinid and skinmark
 * start at 0.
 */
public class ThemeInfo {
	
	// 主题id
	private int skinid;
	// 主题名字
	private String skinname;
	// 状态(录像是否选中)
	private int skinmark;
	// 路径(录像的路径)
	private String skinscanpath = "";
	// 路径(主题的背景路径)
	private String skinshowpath = "";

	/**
	 * 获取皮肤ID
	 * @return
	 */
	public int getSkinid() {
		return skinid;
	}

	/**
	 * 设置皮肤ID
	 * @param skinid
	 */
	public void setSkinid(int skinid) {
		this.skinid = skinid;
	}

	/**
	 * 获取皮肤名称
	 * @return
	 */
	public String getSkinname() {
		return skinname;
	}

	/**
	 * 设置皮肤名称
	 * @param skinname
	 */
	public void setSkinname(String skinname) {
		this.skinname = skinname;
	}

	/**
	 * 获取皮肤标记
	 * @return
	 */
	public int getSkinmark() {
		return skinmark;
	}

	/**
	 * 设置皮肤标记
	 * @param skinmark
	 */
	public void setSkinmark(int skinmark) {
		this.skinmark = skinmark;
	}

	/**
	 * 获取皮肤扫描路径
	 * @return
	 */
	public String getSkinscanpath() {
		return skinscanpath;
	}

	/**
	 * 设置皮肤扫描路径
	 * @param skinscanpath
	 */
	public void setSkinscanpath(String skinscanpath) {
		this.skinscanpath = skinscanpath;
	}

	/**
	 * 获取皮肤显示路径
	 * @return 
	 */
	public String getSkinshowpath() {
		return skinshowpath;
	}

	/**
	 * 设置皮肤显示路径
	 * @param skinshowpath
	 */
	public void setSkinshowpath(String skinshowpath) {
		this.skinshowpath = skinshowpath;
	}

}
