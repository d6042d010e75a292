/*
 * Holds one news item and builds lists of them from a JSON response whose item_list array holds
 * one object per article. Parsing fills each string field from its JSON key, optionally passing
 * display text through the Chinese converter. html and numColor are left at their defaults and
 * change only through setters or a Parcel. The object travels between Android components as a
 * Parcelable, so the Parcel constructor and writeToParcel must keep the same field order.
 */
package com.valrodex.news.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrodex.news.utils.API;
import com.valrodex.news.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taobe.tec.jcc.JChineseConvertor;

public class News implements Parcelable {

    /**
     * String fields start as empty strings, so a key missing from the JSON leaves "" rather than
     * null.
     */
    private String title = "";
    private String artid = "";
    private String shorttitle = "";
    private String descr = "";
    private String source = "";
    private String view = "";
    private String link = "";
    private String videourl = "";
    private String image = "";
    private String post_time = "";
    private String litpic2 = "";
    private String litpic3 = "";
    private String html = "";
    
    /**
     * Not filled by the parser, so it stays 0 unless setNumColor is called or a Parcel supplies
     * it.
     */
    private int numColor;

    public News() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtid() {
        return artid;
    }

    public void setArtid(String artid) {
        this.artid = artid;
    }

    public String getShorttitle() {
        return shorttitle;
    }

    public void setShorttitle(String shorttitle) {
        this.shorttitle = shorttitle;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getVideourl() {
        return videourl;
    }

    public void setVideourl(String videourl) {
        this.videourl = videourl;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPost_time() {
        return post_time;
    }

    public void setPost_time(String post_time) {
        this.post_time = post_time;
    }

    public String getLitpic2() {
        return litpic2;
    }

    public void setLitpic2(String litpic2) {
        this.litpic2 = litpic2;
    }

    public String getLitpic3() {
        return litpic3;
    }

    public void setLitpic3(String litpic3) {
        this.litpic3 = litpic3;
    }

	public int getNumColor() {
		return numColor;
	}

	public void setNumColor(int numColor) {
		this.numColor = numColor;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Returns an empty list, never null, when jsonStr cannot be parsed or lacks item_list. If an
	 * entry is not an object, the outer catch ends the loop and the items added so far are
	 * returned.
	 */
	public static List<News> parseModelWithResponseJsonStr(String jsonStr) {
		List<News> models = new ArrayList<News>();

		try {
			// The locale check and the converter are fetched once per call, not once per item.
			boolean is_zh_TW = API.is_zh_TW();
			JChineseConvertor jChineseConvertor = JChineseConvertor.getInstance();  // 简繁转换器

			JSONObject jObj = new JSONObject(jsonStr);

			JSONArray jArray = jObj.getJSONArray("item_list");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jsonObject = jArray.getJSONObject(i);

				// isNull is true both for a missing artid key and for a JSON null, so such entries
				// are skipped instead of yielding an article without an id.
				if (jsonObject.isNull("artid")) {
					continue;
				}

				News model = new News();

				// Each field has its own try, so a missing or bad key leaves only that field at ""
				// without dropping the article.
				try {
					if (is_zh_TW) {
						model.title = jChineseConvertor.s2t(jsonObject.getString("title"));

					} else {
						model.title = jsonObject.getString("title");
					}
				} catch (Exception e) {
				}

				// artid, view, link, videourl, image, litpic2 and litpic3 are copied as received.
				// Only title, shorttitle, descr, source and post_time go through s2t when is_zh_TW
				// is true.
				try {
					model.artid = jsonObject.getString("artid");
				} catch (Exception e) {
				}

				try {
					if (is_zh_TW) {
						model.shorttitle = jChineseConvertor.s2t(jsonObject.getString("shorttitle"));
					} else {
						model.shorttitle = jsonObject.getString("shorttitle");
					}
				} catch (Exception e) {
				}

				try {
					if (is_zh_TW) {
						model.descr = jChineseConvertor.s2t(jsonObject.getString("descr"));
					} else {
						model.descr = jsonObject.getString("descr");

					}
				} catch (Exception e) {
				}

				try {
					if (is_zh_TW) {
						model.source = jChineseConvertor.s2t(jsonObject.getString("source"));
					} else {
						model.source = jsonObject.getString("source");

					}
				} catch (Exception e) {
				}

				try {
					model.view = jsonObject.getString("view");
				} catch (Exception e) {
				}

				try {
					model.link = jsonObject.getString("link");
				} catch (Exception e) {
				}

				try {
					model.videourl = jsonObject.getString("videourl");
				} catch (Exception e) {
				}

				try {
					model.image = jsonObject.getString("image");
				} catch (Exception e) {
				}

				try {
					// post_time keeps the text TimeUtil returns for the raw value, not the raw
					// value itself; on any failure it stays "".
					String time = TimeUtil.distanceTimeWithBeforeTime(jsonObject.getString("post_time"));

					if (is_zh_TW) {
						model.post_time = jChineseConvertor.s2t(time);

					} else {
						model.post_time = time;
					}
				} catch (Exception e) {
				}

				try {
					model.litpic2 = jsonObject.getString("litpic2");
				} catch (Exception e) {
				}

				try {
					model.litpic3 = jsonObject.getString("litpic3");
				} catch (Exception e) {
				}

				models.add(model);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return models;
	}

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads thirteen strings and then one int, in exactly the order writeToParcel writes them.
     * Reordering or adding a field on one side only would shift every later value.
     */
    private News(Parcel in) {
        this.title = in.readString();
        this.artid = in.readString();
        this.shorttitle = in.readString();
        this.descr = in.readString();
        this.source = in.readString();
        this.view = in.readString();
        this.link = in.readString();
        this.videourl = in.readString();
        this.image = in.readString();
        this.post_time = in.readString();
        this.litpic2 = in.readString();
        this.litpic3 = in.readString();
        this.html = in.readString();
        this.numColor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.artid);
        dest.writeString(this.shorttitle);
        dest.writeString(this.descr);
        dest.writeString(this.source);
        dest.writeString(this.view);
        dest.writeString(this.link);
        dest.writeString(this.videourl);
        dest.writeString(this.image);
        dest.writeString(this.post_time);
        dest.writeString(this.litpic2);
        dest.writeString(this.litpic3);
        dest.writeString(this.html);
        dest.writeInt(this.numColor);
    }

    /**
     * Required by Parcelable so Android can rebuild News objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        @Override
        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
