// Stand-in for the host platform's date utility (kd.bos): parses a date text in the usual formats.
package kd.bos.service;

import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.bos.host.Values;

public class KDDateUtils {
    public static Date parseDate(String text) {
        Date date = text == null ? null : Values.parseDate(text.replace('/', '-'));
        if (date == null) {
            throw new KDBizException("无法解析日期：" + text);
        }
        return date;
    }
}
