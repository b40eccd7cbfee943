/*
 * Turns a small XML markup into styled text and fills ${name} placeholders. buildSpannedText walks
 * the XML with one reused pull parser and appends each non-empty text run to a builder. Each run
 * is styled from the attributes of the latest f start tag: face picks an asset font, size a dip
 * size and effect a shadow. Parse errors are printed, and the text built so far is still returned.
 * substituteVariables is static and separate; it replaces each ${key} with the matching value from
 * a RequestParams.
 */
package cn.meltavo.vpass.comp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.TypefaceSpan;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

//字体标签解析器，支持字体、大小、阴影
public final class FontTagParser {
    /**
     * Tag names are lower-cased before the compare, so an F tag also matches.
     */
    private final String tagName = "f";
    private final String charset = "UTF-8";
    private final String placeholderStart = "${";
    private final String placeholderEnd = "}";
    private Context context;
    private XmlPullParser parser = null;
    /**
     * Created on the first face attribute and kept for this parser's lifetime, mapping an asset
     * font path to its span so each font file is loaded once.
     */
    private HashMap spanCache;
    /**
     * Applied through a wrapper to every run without a face attribute.
     */
    TypefaceSpan defaultSpan;
        
    public FontTagParser(Context context){
        defaultSpan = new TypefaceSpan("default");
        spanCache = null;
        this.context = context;
    }
    
    public final SpannableStringBuilder buildSpannedText(String xmlText, TextPaint textPaint ){
        // Null or empty input gives null rather than an empty builder, and so does a failure to
        // create the parser.
        if(xmlText == null || xmlText.length() <= 0){
            return null;
        }
        
        // One parser is created and reused; setInput resets it on each call, so one instance
        // cannot build two texts at the same time.
        if(this.parser == null){
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                this.parser = factory.newPullParser();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            
            if(this.parser == null){
                return null;
            }
        }
        
        SpannableStringBuilder spanText = new SpannableStringBuilder();
        
        InputStream stream = null;
        
        try {
            stream = new ByteArrayInputStream(xmlText.getBytes(charset));
            this.parser.setInput(stream, charset);      
            int eventType = this.parser.getEventType();            
            String sizeAttr = null;
            String effectAttr = null;
            String faceAttr = null;
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Only f tags set attributes; other start tags leave the current ones in
                    // force.
                    String name = this.parser.getName().toLowerCase();                    
                    if(name.equals(this.tagName)){
                        // An absent attribute yields null, which leaves that style off for the
                        // following runs.
                        sizeAttr = this.parser.getAttributeValue(this.parser.getNamespace(), "size");                    
                        effectAttr = this.parser.getAttributeValue(this.parser.getNamespace(), "effect");
                        faceAttr = this.parser.getAttributeValue(this.parser.getNamespace(), "face");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Any end tag clears all three, so styles do not nest; e.g. with a inside an f
                    // tag of size 20, b inside a nested bare f tag, and c after both close, only a
                    // is sized.
                    sizeAttr = null;
                    effectAttr = null; 
                    faceAttr = null;
                    break;
                case XmlPullParser.TEXT: 
                    String text = this.parser.getText();
                    if(text != null && text.length() > 0){
                        int start = spanText.length();
                        int end = start + text.length();
                        
                        spanText.append(text);
                        
                        if(faceAttr != null && faceAttr.length() > 0){
                            if(spanCache == null){
                                spanCache = new HashMap();
                            }
                            // face names a file under assets, e.g. face="hei" loads fonts/hei.ttf.
                            // Spans are cached per path; each run sets its own wrapper of the span,
                            // as a span object set again would move.
                            final String fontPathFormat = "fonts/%s.ttf";
                            String fontPath = String.format(fontPathFormat, faceAttr);
                            CustomTypeFaceSpan typefaceSpan = (CustomTypeFaceSpan)spanCache.get(fontPath);
                            if(typefaceSpan == null){
                                Typeface typeface = Typeface.createFromAsset(this.context.getAssets(),  fontPath);  
                                typefaceSpan = new CustomTypeFaceSpan(typeface);
                                spanCache.put(fontPath,  typefaceSpan);
                            }else{
                                typefaceSpan.updateDrawState(textPaint);
                            }
                            
                            spanText.setSpan(CharacterStyle.wrap(typefaceSpan), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
                        }else{
                            spanText.setSpan(CharacterStyle.wrap(defaultSpan), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
                        }
                        
                        if(sizeAttr != null && sizeAttr.length() > 0){
                            try{
                                // size is parsed as a float, passed through dipToPx and truncated
                                // to whole pixels; a non-numeric size is printed and skipped,
                                // leaving the run unsized.
                                int fontSize = (int) CommonUtils.dipToPx(Float.parseFloat(sizeAttr), this.context); 
                                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(fontSize, false);
                                spanText.setSpan(sizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        if(effectAttr != null && effectAttr.length() > 0){ //shadowStr
                            try{
                                // effect has the form color,dx,dy with the color as hex digits
                                // without '#'; e.g. "000000,1,1" builds ShadowSpan(1, 1, black).
                                // Too few parts, a bad number or a bad color skips only the
                                // shadow.
                                String[] effectValues = effectAttr.split(",");
                                String color = effectValues[0];
                                float dx = Float.parseFloat(effectValues[1]);
                                float dy = Float.parseFloat(effectValues[2]);
                                
                                ShadowSpan shadowSpan = new ShadowSpan(dx, dy, Color.parseColor(String.format("#%s", color)));
                                spanText.setSpan(shadowSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }                        
                    }
                    break;
                }
                // An XML error thrown here leaves the loop, and the partly built text is returned.
                eventType = this.parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(stream != null){
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return spanText;
    }
    
    public static String substituteVariables(String text, RequestParams params){
        // Without params the text comes back unchanged, placeholders included; once params has
        // entries, text must not be null.
        if(params == null || params.size() == 0){
            return text;
        }
        
        // result holds the finished output and tmp the part not yet scanned; each pass moves the
        // text before the next ${, plus the placeholder's value, into result.
        String result = null;
        String tmp = text;
        
        int idx2 = -1;
        
        while(true){
            int idx = tmp.indexOf("${");
            
            if(idx < 0){
                break;
            }
                
            if(result == null){
                result = tmp.substring(0, idx);
            }else if(idx2 >= 0){
                result = String.format("%s%s", result, tmp.substring(0, idx));
            }
                
            // The closing '}' is looked for after "${", so one before it stays text.
            idx2 = tmp.indexOf("}", idx);
                
            // A "${" with no closing '}' is kept as text, with the rest after it.
            if(idx2 >= 0){
                // The key is the trimmed text between ${ and }, so ${ name } looks up name.
                String placeHolder = tmp.substring(idx + 2, idx2).trim();
                    
                // A key missing from params drops the placeholder; e.g. "Hi ${x}!" with no x gives
                // "Hi !".
                if(params.has(placeHolder)){
                    String value = params.getString(placeHolder);
                    // e.g. "Total ${n}" with n set to 5 gives "Total 5".
                    result = String.format("%s%s", result, value);
                }
                    
                tmp = tmp.substring(idx2+1);
            }
            else{
                tmp = tmp.substring(idx);
                break;
            }
        }
            
        // result is null only when the text held no ${ at all, and then tmp is the whole input.
        if(result != null){
            return String.format("%s%s", result, tmp);          
        }else{
            return tmp;
        }
    }
}
