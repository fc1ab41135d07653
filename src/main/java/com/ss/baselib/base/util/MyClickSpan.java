/*
 * Makes parts of a TextView's text clickable. Each instance is a ClickableSpan that draws its
 * range in one color, with or without underline, and passes taps to the first listener it was
 * given. The two static helpers wrap the content in a SpannableString, find every literal
 * occurrence of each target string, attach a span to each range, and set the result on the
 * TextView with LinkMovementMethod, which routes touches on spans to onClick. The first helper
 * makes a default-styled span per match sharing one listener; the second attaches caller-supplied
 * spans by index.
 */
package com.ss.baselib.base.util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyClickSpan extends ClickableSpan {

    // 正常状态下文本高亮颜色，可以通过构造方法指定
    private int mHighLightColor = Color.RED;

    // 是否有下划线，可以通过构造方法指定
    private boolean mUnderLine = false;

    private View.OnClickListener mFirClickListener;
    private View.OnClickListener mSecClickListener;

    /**
     * 使用默认样式的点击 Span，无 UnderLine，高亮色为红色
     */
    public MyClickSpan(View.OnClickListener firListener) {
        this.mFirClickListener = firListener;
    }

    /**
     * 使用默认样式的点击 Span，无 UnderLine，高亮色为红色
     */
    public MyClickSpan(View.OnClickListener firListener, View.OnClickListener secListener) {
        this.mFirClickListener = firListener;
        this.mSecClickListener = secListener;
    }

    /**
     * 使用自定义样式的点击 Span，可以指定正常情况下【被点击文字部分】的颜色；指定是否有下划线；以及点击后的回调
     */
    public MyClickSpan(int highLightColor, boolean hasUnderLine, View.OnClickListener firListener, View.OnClickListener secListener) {
        this.mHighLightColor = highLightColor;
        this.mUnderLine = hasUnderLine;
        this.mFirClickListener = firListener;
        this.mSecClickListener = secListener;
    }

    /**
     * 给 TextView 指定一个字符串，对其中的一段字符串片段添加点击事件
     *
     * @param tv TextView
     * @param content 被部分添加点击事件的文字原文
     * @param clickableHtmlStrs 被点击的array，数组中的文字必须与文字原文 String 中的内容完全匹配，不然会无效
     * @param onClickListener 对文字片段指定【同一个】监听器
     */
    public static void setTextHighLightWithClick(TextView tv, String content, String[] clickableHtmlStrs, View.OnClickListener onClickListener) {
        // Without LinkMovementMethod the TextView does not pass taps to the spans; the transparent
        // highlight stops the tapped range from being painted with a selection background on
        // press.
        tv.setClickable(true);
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannableString = new SpannableString(content);
        for(String clickStr : clickableHtmlStrs) {
            // Each entry is matched as literal text, so characters such as '.', '(' or
            // '?' in it have no regex meaning.
            Pattern pattern = Pattern.compile(Pattern.quote(clickStr));
            Matcher matcher = pattern.matcher(spannableString);
            // find() resumes after the previous match, so one entry's matches never overlap, but
            // matches of different entries may overlap, and then both spans are attached.
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                // A fresh span is made for each match, using the defaults: red text, no underline.
                MyClickSpan myClickSpan = new MyClickSpan(onClickListener);
                spannableString.setSpan(myClickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        tv.setText(spannableString);
    }

    /**
     * 给 TextView 指定一个字符串，对其中的一段字符串片段添加点击事件
     *
     * @param tv TextView
     * @param content 被部分添加点击事件的文字原文
     * @param clickableHtmlStrs 被点击的array，数组中的文字必须与文字原文 String 中的内容完全匹配，不然会无效
     * @param clickableSpans 不同顺序的clickableHtmlStrs对应不同顺序的clickableSpans
     */
    public static void setTextHighLightWithClick(TextView tv, String content, String[] clickableHtmlStrs, ClickableSpan[] clickableSpans) {
        tv.setClickable(true);
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannableString = new SpannableString(content);
        // clickableSpans is read at the same index as clickableHtmlStrs, so it needs at least as
        // many entries or indexing throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < clickableHtmlStrs.length; i++) {
            String clickStr = clickableHtmlStrs[i];
            ClickableSpan clickableSpan = clickableSpans[i];

            Pattern pattern = Pattern.compile(Pattern.quote(clickStr));
            Matcher matcher = pattern.matcher(spannableString);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        tv.setText(spannableString);
    }

    @Override
    public void onClick(View widget) {
        if (this.mFirClickListener != null) {
            this.mFirClickListener.onClick(widget);
        }

    }


    /**
     * Replaces the default link look: since super is not called, the paint gets mHighLightColor
     * instead of the link color, and is underlined only when mUnderLine is set.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        // 设置高亮文字颜色
        ds.setColor(mHighLightColor);

        // 设置是否显示下划线
        ds.setUnderlineText(mUnderLine);
    }




}
