// Stand-in for jcc's JChineseConvertor (simplified/traditional Chinese converter, not served by any registry here): hands the conversion on to opencc4j.
package taobe.tec.jcc;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

public class JChineseConvertor {

	private static final JChineseConvertor INSTANCE = new JChineseConvertor();

	public static JChineseConvertor getInstance() throws IOException {
		return INSTANCE;
	}

	public String s2t(String text) {
		return ZhConverterUtil.toTraditional(text);
	}
}
