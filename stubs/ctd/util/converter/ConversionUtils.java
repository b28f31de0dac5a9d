/*
 * Stand-in for the maker's ctd.util.converter.ConversionUtils, which no package registry serves:
 * type conversion handed on to Spring's DefaultConversionService; null stays null.
 */
package ctd.util.converter;

import org.springframework.core.convert.support.DefaultConversionService;

public class ConversionUtils {

	public static <T> T convert(Object source, Class<T> targetType) {
		return DefaultConversionService.getSharedInstance().convert(source, targetType);
	}
}
