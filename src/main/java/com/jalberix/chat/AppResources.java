package com.jalberix.chat;

/**
 * The chat library's resources under the names its views read them by. Every value is the one that
 * aapt gives in {@link R}.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class ResourceIds {
        public static final int bubbleView = R.id.bubbleView;
        public static final int dateTextView = R.id.dateTextView;
        public static final int errorTextView = R.id.errorTextView;
        public static final int keyValueTextView = R.id.keyValueTextView;
        public static final int linkPreview = R.id.linkPreview;
        public static final int messageTextView = R.id.messageTextView;
        public static final int pictureImageView = R.id.pictureImageView;
        public static final int resendImageButton = R.id.resendImageButton;
    }

    public static final class LayoutIds {
        public static final int view_outgoing_message = R.layout.view_outgoing_message;
    }

    public static final class ResourceStyleables {
        public static final int[] KeyValueTextView = R.styleable.KeyValueTextView;
        public static final int KeyValueTextView_kv_icn = R.styleable.KeyValueTextView_kv_icn;
        public static final int KeyValueTextView_kv_icnColor = R.styleable.KeyValueTextView_kv_icnColor;
        public static final int KeyValueTextView_kv_icnPadding = R.styleable.KeyValueTextView_kv_icnPadding;
        public static final int KeyValueTextView_kv_icnSize = R.styleable.KeyValueTextView_kv_icnSize;
        public static final int KeyValueTextView_kv_keyMaxLines = R.styleable.KeyValueTextView_kv_keyMaxLines;
        public static final int KeyValueTextView_kv_keyText = R.styleable.KeyValueTextView_kv_keyText;
        public static final int KeyValueTextView_kv_keyTextColor = R.styleable.KeyValueTextView_kv_keyTextColor;
        public static final int KeyValueTextView_kv_keyTextSize = R.styleable.KeyValueTextView_kv_keyTextSize;
        public static final int KeyValueTextView_kv_valueMaxLines = R.styleable.KeyValueTextView_kv_valueMaxLines;
        public static final int KeyValueTextView_kv_valueText = R.styleable.KeyValueTextView_kv_valueText;
        public static final int KeyValueTextView_kv_valueTextColor = R.styleable.KeyValueTextView_kv_valueTextColor;
        public static final int KeyValueTextView_kv_valueTextSize = R.styleable.KeyValueTextView_kv_valueTextSize;

        public static final int[] MessageView = R.styleable.MessageView;
        public static final int MessageView_mv_backgroundColor = R.styleable.MessageView_mv_backgroundColor;
        public static final int MessageView_mv_contentColor = R.styleable.MessageView_mv_contentColor;
        public static final int MessageView_mv_contentSize = R.styleable.MessageView_mv_contentSize;
        public static final int MessageView_mv_cornerRadius = R.styleable.MessageView_mv_cornerRadius;
        public static final int MessageView_mv_timeColor = R.styleable.MessageView_mv_timeColor;
        public static final int MessageView_mv_timeSize = R.styleable.MessageView_mv_timeSize;

        public static final int[] OutgoingMessageView = R.styleable.OutgoingMessageView;
        public static final int OutgoingMessageView_omv_errorBackgroundColor = R.styleable.OutgoingMessageView_omv_errorBackgroundColor;
        public static final int OutgoingMessageView_omv_errorContentColor = R.styleable.OutgoingMessageView_omv_errorContentColor;
        public static final int OutgoingMessageView_omv_errorTextColor = R.styleable.OutgoingMessageView_omv_errorTextColor;
        public static final int OutgoingMessageView_omv_errorTimeColor = R.styleable.OutgoingMessageView_omv_errorTimeColor;
        public static final int OutgoingMessageView_omv_sendingBackgroundColor = R.styleable.OutgoingMessageView_omv_sendingBackgroundColor;
        public static final int OutgoingMessageView_omv_sendingContentColor = R.styleable.OutgoingMessageView_omv_sendingContentColor;
        public static final int OutgoingMessageView_omv_sendingTimeColor = R.styleable.OutgoingMessageView_omv_sendingTimeColor;
    }
}
