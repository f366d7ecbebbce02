/*
 * Carries a weather icon's metadata and image bytes.
 */
package com.syviria.tp.models;

public class IconInfo {
	
	public Integer code;
	public String url;
	public Long updatedAt;
	public String resourcePath;
	public String fileName;
	public String mimeType;
	public byte[] imageData = new byte[0];
	public String title;
	
	/**
	 * Takes the last '/' segment and the part before its first comma: "a/b/12,x" gives 12; a null
	 * path or a non-number gives -1.
	 */
	public int getIndexFromPath() {
		int index = -1;
		try {
			String path = this.resourcePath;
			String items[] = path.split("/");
			String last = items[items.length-1];
			items = last.split(",");
			last = items[0];
			index = Integer.valueOf(last);
		} catch(Exception e) {			
		}
		return index;
	}

}
