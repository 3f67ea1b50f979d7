/*
 * Assembles one outgoing MMS from a recipient, a subject and file attachments, then encodes it to
 * PDU bytes. The constructor fixes the recipient and subject and starts an empty PduBody. Each
 * addAttachment call appends one part whose content type is picked from the file extension and
 * whose data URI points at the file. buildPdu wraps body, subject and recipient in a SendReq and
 * hands it to PduComposer, so attachments must be added before it is called.
 */
package com.landicorp.mms;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;

import com.landicorp.log.Logger2;

/**
 * 彩信息对象生成器
 */
class MmsMessageBuilder {
    
    private final static String LOG_TAG = "landi_tag_mms";
    
    private String recipient;
    private String subject;
    
    private PduBody body;
    private Context context;
    /**
     * Numbers the attachment names; it starts at 1 and is post-incremented, so the first part is
     * named 附件1 and the second 附件2.
     */
    private int partCounter = 1;
    
    /**
     * 构造方法
     * @param context 上下文
     * @param recipient 接收者号码
     * @param subject 主题
     */
    public MmsMessageBuilder(Context context, String recipient, String subject) {
        this.context = context;
        this.recipient = recipient;
        this.subject = subject;
        this.body = new PduBody();
    }
    
    /**
     * 添加附件
     * @param filePath 附件路径
     */
    public void addAttachment(String filePath) {
        PduPart part = new PduPart();
        // UTF-8 (MIBenum 106)
        part.setCharset(106);
        // 设置附件名称
        part.setName(("附件" + partCounter++).getBytes());
        // 解析附件类型，并设置ContentType
        setPartContentType(part, filePath);
        
        // The path is parsed as given; a plain file path, which yields a URI with no scheme, becomes a file URI.
        Uri dataUri = Uri.parse(filePath);
        if (dataUri.getScheme() == null) {
            dataUri = Uri.fromFile(new File(filePath));
        }
        part.setDataUri(dataUri);
        
        body.addPart(part);
    }
    
    /**
     * 设置ContentType
     * @param part 数据载体
     * @param type 附件路径
     */
    private void setPartContentType(PduPart part, String type) {
        // The extension keeps its dot and its case, so "photo.JPG" gives ".JPG", matches no branch
        // and falls to the default image/jpeg.
        String typeString = getFileExtension(type);
        Logger2.debug(LOG_TAG, "type:" + typeString);
        if (typeString.equals(".gif")) {
            Logger2.debug(LOG_TAG, "setContentType: image/gif");
            part.setContentType("image/gif".getBytes());
        } else if (typeString.equals(".jpg") || typeString.equals(".jpeg")) {
            Logger2.debug(LOG_TAG, "setContentType: image/jpeg");
            part.setContentType("image/jpeg".getBytes());
        } else if (typeString.equals(".bmp")) {
            Logger2.debug(LOG_TAG, "setContentType: image/bmp");
            part.setContentType("image/bmp".getBytes());
        } else if (typeString.equals(".wav")) {
            Logger2.debug(LOG_TAG, "setContentType: audio/x-wav");
            part.setContentType("audio/x-wav".getBytes());
        } else if (typeString.equals(".wma")) {
            Logger2.debug(LOG_TAG, "setContentType: audio/x-ms-wma");
            part.setContentType("audio/x-ms-wma".getBytes());
        } else if (typeString.equals(".mp3")) {
            Logger2.debug(LOG_TAG, "setContentType: audio/x-mpeg");
            part.setContentType("audio/x-mpeg".getBytes());
        } else if (typeString.equals(".wmv")) {
            Logger2.debug(LOG_TAG, "setContentType: audio/x-ms-wmv");
            part.setContentType("audio/x-ms-wmv".getBytes());
        } else if (typeString.equals(".3gp")) {
            Logger2.debug(LOG_TAG, "setContentType: video/3gpp");
            part.setContentType("video/3gpp".getBytes());
        } else if (typeString.equals(".avi")) {
            Logger2.debug(LOG_TAG, "setContentType: video/x-msvideo");
            part.setContentType("video/x-msvideo".getBytes());
        } else { // 默认类型
            // Any unlisted extension, including the empty string from a name with no dot, is
            // labelled image/jpeg.
            Logger2.debug(LOG_TAG, "no suite type;setContentType: image/jpeg");
            part.setContentType("image/jpeg".getBytes());
        }
    }
    
    /**
     * 返回文件名后缀
     * @param filename 文件路径
     * @return 文件后缀名，没有后缀时为空串
     */
    private String getFileExtension(String filename) {
        // The whole path is searched, not only its last segment: "/data/v1.2/clip" yields
        // ".2/clip", which matches no type.
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex < 0) {
            return "";
        }
        return filename.substring(dotIndex, filename.length());
    }
    
    /**
     * 生成符合MMS的按照PDU格式的数据包
     * @return 生成的彩信数据包
     */
    public byte[] buildPdu() {
        // A fresh SendReq is built on each call around the same body, so calling this twice
        // encodes the same parts.
        return new PduComposer(context, buildSendReq()).make();
    }
    
    /**
     * 返回构造好的彩信对象
     * @return 构造好的彩信对象
     */
    private SendReq buildSendReq() {
        SendReq sendReq = new SendReq();
        // Only the first value that extract returns becomes the subject; a null or empty result
        // leaves the subject unset rather than failing.
        EncodedStringValue[] subjects = EncodedStringValue.extract(subject);
        if (subjects != null && subjects.length > 0) {
            sendReq.setSubject(subjects[0]);
        }
        
        // Likewise only the first extracted recipient is added as To; if extraction yields
        // nothing, the request has no recipient.
        EncodedStringValue[] recipients = EncodedStringValue.extract(recipient);
        if (recipients != null && recipients.length > 0) {
            sendReq.addTo(recipients[0]);
        }
        sendReq.setBody(body);
        return sendReq;
    }
}
