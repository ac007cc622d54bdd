// Stand-in for TDLib's Java API (org.drinkless.tdlib.TdApi), which no registry serves: only the
// classes, fields and constructors that TeleTune's code uses. The service behind them is the
// stand-in in Client.java. Named in README.md ("Stand-ins").
package org.drinkless.tdlib;

public class TdApi {

    /**
     * Unlike TDLib's generated classes, which each carry a CONSTRUCTOR constant and a
     * getConstructor() method for switching on the type, these stub classes have neither, so types
     * can be told apart only with instanceof or getClass().
     */
    public abstract static class Object {
        @Override
        public String toString() {
            // Gives only the simple class name with no field values, whereas TDLib's own toString
            // prints the object's fields.
            return getClass().getSimpleName();
        }
    }

    public abstract static class Function<R extends Object> extends Object {
    }

    // ---- plain results -------------------------------------------------------------------

    public static class Ok extends Object {
    }

    public static class Error extends Object {
        public int code;
        public String message;

        public Error() {
        }

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            // Only this class in the stub prints its fields; in TDLib every class does that
            // through the common toString.
            return "Error " + code + ": " + message;
        }
    }

    // ---- authorization -------------------------------------------------------------------

    public abstract static class AuthorizationState extends Object {
    }

    public static class AuthorizationStateWaitTdlibParameters extends AuthorizationState {
    }

    public static class AuthorizationStateWaitPhoneNumber extends AuthorizationState {
    }

    public static class AuthorizationStateWaitCode extends AuthorizationState {
    }

    public static class AuthorizationStateWaitPassword extends AuthorizationState {
        public String passwordHint;

        public AuthorizationStateWaitPassword() {
        }

        public AuthorizationStateWaitPassword(String passwordHint) {
            this.passwordHint = passwordHint;
        }
    }

    public static class AuthorizationStateReady extends AuthorizationState {
    }

    public static class AuthorizationStateLoggingOut extends AuthorizationState {
    }

    public static class AuthorizationStateClosing extends AuthorizationState {
    }

    public static class AuthorizationStateClosed extends AuthorizationState {
    }

    public static class SetTdlibParameters extends Function<Ok> {
        public boolean useTestDc;
        public String databaseDirectory;
        public String filesDirectory;
        public byte[] databaseEncryptionKey;
        public boolean useFileDatabase;
        public boolean useChatInfoDatabase;
        public boolean useMessageDatabase;
        public boolean useSecretChats;
        public int apiId;
        public String apiHash;
        public String systemLanguageCode;
        public String deviceModel;
        public String systemVersion;
        public String applicationVersion;

        public SetTdlibParameters(boolean useTestDc, String databaseDirectory, String filesDirectory,
                byte[] databaseEncryptionKey, boolean useFileDatabase, boolean useChatInfoDatabase,
                boolean useMessageDatabase, boolean useSecretChats, int apiId, String apiHash,
                String systemLanguageCode, String deviceModel, String systemVersion, String applicationVersion) {
            this.useTestDc = useTestDc;
            this.databaseDirectory = databaseDirectory;
            this.filesDirectory = filesDirectory;
            this.databaseEncryptionKey = databaseEncryptionKey;
            this.useFileDatabase = useFileDatabase;
            this.useChatInfoDatabase = useChatInfoDatabase;
            this.useMessageDatabase = useMessageDatabase;
            this.useSecretChats = useSecretChats;
            this.apiId = apiId;
            this.apiHash = apiHash;
            this.systemLanguageCode = systemLanguageCode;
            this.deviceModel = deviceModel;
            this.systemVersion = systemVersion;
            this.applicationVersion = applicationVersion;
        }
    }

    public static class PhoneNumberAuthenticationSettings extends Object {
    }

    /**
     * Like most classes in this stub it has only the full-argument constructor, while each TDLib
     * class also has one with no arguments.
     */
    public static class SetAuthenticationPhoneNumber extends Function<Ok> {
        public String phoneNumber;
        public PhoneNumberAuthenticationSettings settings;

        public SetAuthenticationPhoneNumber(String phoneNumber, PhoneNumberAuthenticationSettings settings) {
            this.phoneNumber = phoneNumber;
            this.settings = settings;
        }
    }

    public static class ResendAuthenticationCode extends Function<Ok> {
    }

    public static class CheckAuthenticationCode extends Function<Ok> {
        public String code;

        public CheckAuthenticationCode(String code) {
            this.code = code;
        }
    }

    public static class CheckAuthenticationPassword extends Function<Ok> {
        public String password;

        public CheckAuthenticationPassword(String password) {
            this.password = password;
        }
    }

    public static class LogOut extends Function<Ok> {
    }

    public static class Close extends Function<Ok> {
    }

    public static class Session extends Object {
        public long id;
        public boolean isCurrent;
        public String applicationName;
        public String deviceModel;

        public Session() {
        }

        public Session(long id, boolean isCurrent, String applicationName, String deviceModel) {
            this.id = id;
            this.isCurrent = isCurrent;
            this.applicationName = applicationName;
            this.deviceModel = deviceModel;
        }
    }

    public static class Sessions extends Object {
        public Session[] sessions;

        public Sessions() {
        }

        public Sessions(Session[] sessions) {
            this.sessions = sessions;
        }
    }

    public static class GetActiveSessions extends Function<Sessions> {
    }

    public static class TerminateSession extends Function<Ok> {
        public long sessionId;

        public TerminateSession(long sessionId) {
            this.sessionId = sessionId;
        }
    }

    // ---- updates -------------------------------------------------------------------------

    public abstract static class Update extends Object {
    }

    public static class UpdateAuthorizationState extends Update {
        public AuthorizationState authorizationState;

        public UpdateAuthorizationState(AuthorizationState authorizationState) {
            this.authorizationState = authorizationState;
        }
    }

    public abstract static class ConnectionState extends Object {
    }

    public static class ConnectionStateWaitingForNetwork extends ConnectionState {
    }

    public static class ConnectionStateConnecting extends ConnectionState {
    }

    public static class ConnectionStateReady extends ConnectionState {
    }

    public static class UpdateConnectionState extends Update {
        public ConnectionState state;

        public UpdateConnectionState(ConnectionState state) {
            this.state = state;
        }
    }

    public static class UpdateNewMessage extends Update {
        public Message message;

        public UpdateNewMessage(Message message) {
            this.message = message;
        }
    }

    public static class UpdateDeleteMessages extends Update {
        public long chatId;
        public long[] messageIds;
        public boolean isPermanent;
        public boolean fromCache;

        public UpdateDeleteMessages(long chatId, long[] messageIds, boolean isPermanent, boolean fromCache) {
            this.chatId = chatId;
            this.messageIds = messageIds;
            this.isPermanent = isPermanent;
            this.fromCache = fromCache;
        }
    }

    public static class UpdateFile extends Update {
        public File file;

        public UpdateFile(File file) {
            this.file = file;
        }
    }

    // ---- chats and messages --------------------------------------------------------------

    public static class Chat extends Object {
        public long id;
        public String title;

        public Chat() {
        }

        public Chat(long id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public static class GetChat extends Function<Chat> {
        public long chatId;

        public GetChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class SearchPublicChat extends Function<Chat> {
        public String username;

        public SearchPublicChat(String username) {
            this.username = username;
        }
    }

    public static class FormattedText extends Object {
        public String text;
        public TextEntity[] entities;

        public FormattedText(String text, TextEntity[] entities) {
            this.text = text;
            this.entities = entities;
        }
    }

    public static class TextEntity extends Object {
    }

    public abstract static class MessageContent extends Object {
    }

    public static class MessageText extends MessageContent {
        public FormattedText text;

        public MessageText(FormattedText text) {
            this.text = text;
        }
    }

    public static class MessageAudio extends MessageContent {
        public Audio audio;
        public FormattedText caption;

        public MessageAudio(Audio audio, FormattedText caption) {
            this.audio = audio;
            this.caption = caption;
        }
    }

    public static class MessageDocument extends MessageContent {
        public Document document;
        public FormattedText caption;

        public MessageDocument(Document document, FormattedText caption) {
            this.document = document;
            this.caption = caption;
        }
    }

    public static class Audio extends Object {
        public int duration;
        public String title;
        public String performer;
        public String fileName;
        public String mimeType;
        public Thumbnail albumCoverThumbnail;
        public File audio;

        public Audio(int duration, String title, String performer, String fileName, String mimeType,
                Thumbnail albumCoverThumbnail, File audio) {
            this.duration = duration;
            this.title = title;
            this.performer = performer;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.albumCoverThumbnail = albumCoverThumbnail;
            this.audio = audio;
        }
    }

    public static class Document extends Object {
        public String fileName;
        public String mimeType;
        public File document;

        public Document(String fileName, String mimeType, File document) {
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.document = document;
        }
    }

    public static class Thumbnail extends Object {
        public int width;
        public int height;
        public File file;

        public Thumbnail(int width, int height, File file) {
            this.width = width;
            this.height = height;
            this.file = file;
        }
    }

    public abstract static class ReplyMarkup extends Object {
    }

    public static class ReplyMarkupInlineKeyboard extends ReplyMarkup {
        public InlineKeyboardButton[][] rows;

        public ReplyMarkupInlineKeyboard(InlineKeyboardButton[][] rows) {
            this.rows = rows;
        }
    }

    public static class InlineKeyboardButton extends Object {
        public String text;
        public InlineKeyboardButtonType type;

        public InlineKeyboardButton(String text, InlineKeyboardButtonType type) {
            this.text = text;
            this.type = type;
        }
    }

    public abstract static class InlineKeyboardButtonType extends Object {
    }

    public static class InlineKeyboardButtonTypeCallback extends InlineKeyboardButtonType {
        public byte[] data;

        public InlineKeyboardButtonTypeCallback(byte[] data) {
            this.data = data;
        }
    }

    public static class Message extends Object {
        public long id;
        public long chatId;
        public boolean isOutgoing;
        public int date;
        public MessageContent content;
        public ReplyMarkup replyMarkup;

        public Message() {
        }

        public Message(long id, long chatId, boolean isOutgoing, int date, MessageContent content, ReplyMarkup replyMarkup) {
            this.id = id;
            this.chatId = chatId;
            this.isOutgoing = isOutgoing;
            this.date = date;
            this.content = content;
            this.replyMarkup = replyMarkup;
        }
    }

    public static class Messages extends Object {
        public int totalCount;
        public Message[] messages;

        public Messages(int totalCount, Message[] messages) {
            this.totalCount = totalCount;
            this.messages = messages;
        }
    }

    public static class FoundChatMessages extends Object {
        public int totalCount;
        public Message[] messages;
        public long nextFromMessageId;

        public FoundChatMessages(int totalCount, Message[] messages, long nextFromMessageId) {
            this.totalCount = totalCount;
            this.messages = messages;
            this.nextFromMessageId = nextFromMessageId;
        }
    }

    public static class GetMessage extends Function<Message> {
        public long chatId;
        public long messageId;

        public GetMessage(long chatId, long messageId) {
            this.chatId = chatId;
            this.messageId = messageId;
        }
    }

    public static class GetChatHistory extends Function<Messages> {
        public long chatId;
        public long fromMessageId;
        public int offset;
        public int limit;
        public boolean onlyLocal;

        public GetChatHistory(long chatId, long fromMessageId, int offset, int limit, boolean onlyLocal) {
            this.chatId = chatId;
            this.fromMessageId = fromMessageId;
            this.offset = offset;
            this.limit = limit;
            this.onlyLocal = onlyLocal;
        }
    }

    public abstract static class MessageTopic extends Object {
    }

    public abstract static class MessageSender extends Object {
    }

    public abstract static class SearchMessagesFilter extends Object {
    }

    public static class SearchMessagesFilterAudio extends SearchMessagesFilter {
    }

    public static class SearchMessagesFilterDocument extends SearchMessagesFilter {
    }

    public static class SearchChatMessages extends Function<FoundChatMessages> {
        public long chatId;
        public MessageTopic topicId;
        public String query;
        public MessageSender senderId;
        public long fromMessageId;
        public int offset;
        public int limit;
        public SearchMessagesFilter filter;

        public SearchChatMessages(long chatId, MessageTopic topicId, String query, MessageSender senderId,
                long fromMessageId, int offset, int limit, SearchMessagesFilter filter) {
            this.chatId = chatId;
            this.topicId = topicId;
            this.query = query;
            this.senderId = senderId;
            this.fromMessageId = fromMessageId;
            this.offset = offset;
            this.limit = limit;
            this.filter = filter;
        }
    }

    public abstract static class InputMessageReplyTo extends Object {
    }

    public static class MessageSendOptions extends Object {
    }

    public static class LinkPreviewOptions extends Object {
    }

    public abstract static class InputMessageContent extends Object {
    }

    public static class InputMessageText extends InputMessageContent {
        public FormattedText text;
        public LinkPreviewOptions linkPreviewOptions;
        public boolean clearDraft;

        public InputMessageText(FormattedText text, LinkPreviewOptions linkPreviewOptions, boolean clearDraft) {
            this.text = text;
            this.linkPreviewOptions = linkPreviewOptions;
            this.clearDraft = clearDraft;
        }
    }

    public static class SendMessage extends Function<Message> {
        public long chatId;
        public MessageTopic topicId;
        public InputMessageReplyTo replyTo;
        public MessageSendOptions options;
        public ReplyMarkup replyMarkup;
        public InputMessageContent inputMessageContent;

        public SendMessage(long chatId, MessageTopic topicId, InputMessageReplyTo replyTo, MessageSendOptions options,
                ReplyMarkup replyMarkup, InputMessageContent inputMessageContent) {
            this.chatId = chatId;
            this.topicId = topicId;
            this.replyTo = replyTo;
            this.options = options;
            this.replyMarkup = replyMarkup;
            this.inputMessageContent = inputMessageContent;
        }
    }

    public static class DeleteMessages extends Function<Ok> {
        public long chatId;
        public long[] messageIds;
        public boolean revoke;

        public DeleteMessages(long chatId, long[] messageIds, boolean revoke) {
            this.chatId = chatId;
            this.messageIds = messageIds;
            this.revoke = revoke;
        }
    }

    public abstract static class CallbackQueryPayload extends Object {
    }

    public static class CallbackQueryPayloadData extends CallbackQueryPayload {
        public byte[] data;

        public CallbackQueryPayloadData(byte[] data) {
            this.data = data;
        }
    }

    public static class CallbackQueryAnswer extends Object {
        public String text;

        public CallbackQueryAnswer(String text) {
            this.text = text;
        }
    }

    public static class GetCallbackQueryAnswer extends Function<CallbackQueryAnswer> {
        public long chatId;
        public long messageId;
        public CallbackQueryPayload payload;

        public GetCallbackQueryAnswer(long chatId, long messageId, CallbackQueryPayload payload) {
            this.chatId = chatId;
            this.messageId = messageId;
            this.payload = payload;
        }
    }

    // ---- files ---------------------------------------------------------------------------

    public static class LocalFile extends Object {
        public String path;
        public boolean isDownloadingActive;
        public boolean isDownloadingCompleted;
        public long downloadedSize;

        public LocalFile(String path, boolean isDownloadingActive, boolean isDownloadingCompleted, long downloadedSize) {
            this.path = path;
            this.isDownloadingActive = isDownloadingActive;
            this.isDownloadingCompleted = isDownloadingCompleted;
            this.downloadedSize = downloadedSize;
        }
    }

    public static class File extends Object {
        public int id;
        public long size;
        public LocalFile local;

        public File(int id, long size, LocalFile local) {
            this.id = id;
            this.size = size;
            this.local = local;
        }
    }

    public static class GetFile extends Function<File> {
        public int fileId;

        public GetFile(int fileId) {
            this.fileId = fileId;
        }
    }

    public static class DownloadFile extends Function<File> {
        public int fileId;
        public int priority;
        public long offset;
        public long limit;
        public boolean synchronous;

        public DownloadFile(int fileId, int priority, long offset, long limit, boolean synchronous) {
            this.fileId = fileId;
            this.priority = priority;
            this.offset = offset;
            this.limit = limit;
            this.synchronous = synchronous;
        }
    }

    public static class DeleteFile extends Function<Ok> {
        public int fileId;

        public DeleteFile(int fileId) {
            this.fileId = fileId;
        }
    }

    public static class StorageStatisticsFast extends Object {
        public long filesSize;
        public int fileCount;
        public long databaseSize;

        public StorageStatisticsFast(long filesSize, int fileCount, long databaseSize) {
            this.filesSize = filesSize;
            this.fileCount = fileCount;
            this.databaseSize = databaseSize;
        }
    }

    public static class GetStorageStatisticsFast extends Function<StorageStatisticsFast> {
    }

    public static class StorageStatistics extends Object {
        public long size;
        public int count;

        public StorageStatistics(long size, int count) {
            this.size = size;
            this.count = count;
        }
    }

    /** Deletes cached files; size 0, ttl 0 and count 0 remove every file that can be deleted. */
    public static class OptimizeStorage extends Function<StorageStatistics> {
        public long size;
        public int ttl;
        public int count;
        public int immunityDelay;

        public OptimizeStorage(long size, int ttl, int count, int immunityDelay) {
            this.size = size;
            this.ttl = ttl;
            this.count = count;
            this.immunityDelay = immunityDelay;
        }
    }
}
