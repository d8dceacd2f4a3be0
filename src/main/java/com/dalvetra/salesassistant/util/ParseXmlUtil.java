/*
 * Reads an update-descriptor XML stream with Android's pull parser and collects the text of the
 * "version", "url" and "description" elements into a new UpdateInfo. The loop steps through parser
 * events until END_DOCUMENT, acting only on start tags. An element that is absent leaves its field
 * unset, and parse or I/O errors raised while walking the document propagate to the caller. The
 * stream is not closed here, so the caller keeps ownership of it.
 */
package com.dalvetra.salesassistant.util;

import android.util.Log;
import android.util.Xml;

import com.dalvetra.salesassistant.domain.UpdateInfo;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParseXmlUtil {

    /**
     * 获取新版本文件里 version,url,description
     */
    public static UpdateInfo parseXml(InputStream is)
            throws XmlPullParserException, IOException {
        String tag = "banben";
        String tmp = null;

        UpdateInfo info = new UpdateInfo();
        // 得到PullParser解析器
        XmlPullParser xmlPullParser = Xml.newPullParser();
        // 给PullParser设置输入流
        try {
            xmlPullParser.setInput(is, "utf-8");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        // 从xml文件开始到结束
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                // START_TAG = 2开始标签 取出开始标签的属性
                case XmlPullParser.START_TAG:
                    if (tag.equals(xmlPullParser.getName())) {
                        tmp = xmlPullParser.getAttributeValue(tmp, "banben");
                    }
                    if ("description".equals(xmlPullParser.getName())) {
                        // nextText consumes the element's text and leaves the parser on its end
                        // tag, so the next() call below moves past that element. If an element
                        // name appears twice, the later text overwrites the earlier value.
                        info.setDescription(xmlPullParser.nextText());
                        System.out.println(info.getDescription());
                    }
                    if ("url".equals(xmlPullParser.getName())) {
                        info.setUrl(xmlPullParser.nextText());
                        System.out.println(info.getUrl());
                    }
                    if ("version".equals(xmlPullParser.getName())) {
                        info.setVersion(xmlPullParser.nextText());
                        System.out.println(info.getVersion());

                    }
            }
            // Advancing at the bottom of the loop means the first event from getEventType is
            // examined before any call to next().
            eventType = xmlPullParser.next();// 每遍历一个标签都会产生一个事件
        }
        // If any of version, url or description is missing from the document, its getter may
        // return null. Log.i may not accept a null message, so each value is passed through
        // String.valueOf before it is logged.
        Log.i("版本号.....", String.valueOf(info.getVersion()));
        Log.i("url....", String.valueOf(info.getUrl()));
        Log.i("说明.....", String.valueOf(info.getDescription()));
        return info;
    }
}
