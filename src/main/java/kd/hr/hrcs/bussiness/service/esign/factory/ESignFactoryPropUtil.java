/*
 * Holds the pairs of the classpath resource /esign/eSignFactory.properties in one static
 * Properties object. The lazily created singleton loads the file once in its constructor, so PROP
 * is null until getInstance is first called and stays null if loading failed. getValue reads
 * single keys, and getProps copies all pairs into a new HashMap. Both give empty results when
 * nothing was loaded.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 电子签---配置属性文件工具
 */
public class ESignFactoryPropUtil {

	private static final Log log = LogFactory.getLog(ESignFactoryPropUtil.class);
	/**
	 * 配置文件路径
	 */
	private static final String ESIGN_FACTORY_PROP_FILE_PATH = "/esign/eSignFactory.properties";
	private static Properties PROP;

	/**
	 * 单例模式
	 */
	private static class ConfigurationHolder {
		/**
		 * The JVM initialises the holder class once, on first use of getInstance, so the file is
		 * read a single time.
		 */
		private static ESignFactoryPropUtil instance = new ESignFactoryPropUtil();
	}

	public static ESignFactoryPropUtil getInstance() {
		return ConfigurationHolder.instance;
	}

	private ESignFactoryPropUtil() {
		PROP = loadProp(ESIGN_FACTORY_PROP_FILE_PATH);
	}

	/**
	 * 获取配置文件的属性
	 *
	 * @return 一个新的MAP
	 */
	public Map<String, String> getProps() {
		Map<String, String> props = new HashMap<>();
		if (PROP == null) {
			return props;
		}
		Enumeration<?> enumeration = PROP.keys();

		// 拼接 keys 和 values
		while (enumeration.hasMoreElements()) {
			Object objKey = enumeration.nextElement();
			String key = String.valueOf(objKey);
			String value = getValue(key);
			// Any blank value aborts the whole copy with a KDBizException, so a caller gets either
			// every pair or none.
			if (StringUtils.isBlank(value)) {
				throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("当前key【%s】未配置value,请到文件【/esign/eSignFactory.properties】下进行配置。", "ESignFactoryPropUtil_0", "hrmp-hrcs-business"), key));
			}
			props.put(key, value);
		}
		return props;
	}

	/**
	 * 通过key值获取配置文件中的value值
	 *
	 * @param key 键
	 * @return value(可能为空)
	 */
	public String getValue(String key) {
		if (PROP == null) {
			return null;
		}
		return PROP.getProperty(key);
	}

	private static Properties loadProp(String filePath) {
		Properties prop;
		// A missing resource yields a null stream. Properties.load then throws, which is caught
		// here like any read error, logged, and turned into a null result.
		try (InputStream resourceAsStream = ESignFactoryPropUtil.class.getResourceAsStream(filePath)) {
			prop = new Properties();
			prop.clear();
			prop.load(resourceAsStream);
		} catch (Exception e) {
			log.warn("load properties[{}] fail, errorMsg={}", filePath, e.getMessage(), e);
			return null;
		}

		return prop;
	}

}
