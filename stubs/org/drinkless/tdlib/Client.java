// Stand-in for TDLib's Java client (org.drinkless.tdlib.Client), which no registry serves, with a
// plain stand-in of the Telegram service behind it. The service works on the folder named by the
// system property teletune.telegram.dir: each sub-folder is a public chat named by its username
// (a channel, or a bot when the name ends in "bot"); each audio file in it is an audio message,
// performer and title read from "Performer - Title.ext". Sign-in goes through TDLib's states; the
// code is made anew for each sign-in and written to login-code.txt in the folder; a password.txt
// there asks for that password. Downloads copy a file into the files directory given with the
// TDLib parameters, with UpdateFile progress. Named in README.md ("Stand-ins").
package org.drinkless.tdlib;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Client {

    public interface ResultHandler {
        void onResult(TdApi.Object object);
    }

    public interface ExceptionHandler {
        void onException(Throwable e);
    }

    private final ResultHandler updateHandler;
    private final ExceptionHandler defaultExceptionHandler;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TDLib stand-in");
        t.setDaemon(true);
        return t;
    });
    private final TelegramService service = new TelegramService(this);

    private Client(ResultHandler updateHandler, ExceptionHandler defaultExceptionHandler) {
        this.updateHandler = updateHandler;
        this.defaultExceptionHandler = defaultExceptionHandler;
    }

    /**
     * updateExceptionHandler is ignored here. An exception thrown by the update handler goes to
     * defaultExceptionHandler, unlike TDLib, which passes it to updateExceptionHandler.
     */
    public static Client create(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler,
            ExceptionHandler defaultExceptionHandler) {
        Client client = new Client(updateHandler, defaultExceptionHandler);
        client.update(new TdApi.UpdateAuthorizationState(new TdApi.AuthorizationStateWaitTdlibParameters()));
        client.update(new TdApi.UpdateConnectionState(new TdApi.ConnectionStateReady()));
        return client;
    }

    public void send(TdApi.Function query, ResultHandler resultHandler) {
        send(query, resultHandler, null);
    }

    public void send(TdApi.Function query, ResultHandler resultHandler, ExceptionHandler exceptionHandler) {
        post(() -> {
            TdApi.Object result;
            try {
                result = service.handle(query, resultHandler);
            } catch (RuntimeException | IOException e) {
                result = new TdApi.Error(500, e.toString());
            }
            if (result != null) deliver(resultHandler, result, exceptionHandler);
        });
    }

    void update(TdApi.Object update) {
        post(() -> deliver(updateHandler, update, null));
    }

    void post(Runnable task) {
        try {
            thread.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException closed) {
            // The client is closed: like TDLib, it answers nothing more.
        }
    }

    /** Delivers an update at once; only called on the client's own thread. */
    void updateNow(TdApi.Object update) {
        deliver(updateHandler, update, null);
    }

    void deliver(ResultHandler handler, TdApi.Object object, ExceptionHandler exceptionHandler) {
        if (handler == null) return;
        try {
            handler.onResult(object);
        } catch (Throwable e) {
            ExceptionHandler h = exceptionHandler != null ? exceptionHandler : defaultExceptionHandler;
            if (h != null) h.onException(e);
        }
    }

    void shutdown() {
        thread.shutdown();
    }
}

/** The Telegram service as the stand-in keeps it: one per client, chats read from the folder. */
final class TelegramService {
    private static final long MESSAGE_ID_STEP = 1L << 20;
    private static final Set<String> AUDIO_EXTENSIONS =
            new HashSet<>(Arrays.asList("mp3", "m4a", "flac", "ogg", "opus", "wav", "aac"));
    /** File ids of the folder's files, shared by every client as Telegram's remote files are. */
    private static final Map<Integer, java.io.File> SOURCES = new ConcurrentHashMap<>();

    private final Client client;
    private final java.io.File root = new java.io.File(System.getProperty("teletune.telegram.dir",
            new java.io.File(System.getProperty("java.io.tmpdir"), "teletune-telegram").getPath()));
    private final SecureRandom random = new SecureRandom();
    private TdApi.AuthorizationState state = new TdApi.AuthorizationStateWaitTdlibParameters();
    private java.io.File databaseDirectory;
    private java.io.File filesDirectory;
    private String phoneNumber;
    private String code;
    private String deviceModel = "";
    /** Messages sent in this session (texts and the bot's answers), by chat. */
    private final Map<Long, List<TdApi.Message>> sent = new HashMap<>();
    private final Set<Long> deleted = new HashSet<>();
    private final Map<Integer, Long> downloading = new ConcurrentHashMap<>();
    private final Map<Integer, List<Client.ResultHandler>> waiting = new HashMap<>();

    TelegramService(Client client) {
        this.client = client;
    }

    TdApi.Object handle(TdApi.Function f, Client.ResultHandler handler) throws IOException {
        if (state instanceof TdApi.AuthorizationStateClosed) return new TdApi.Error(500, "Request aborted");
        if (f instanceof TdApi.SetTdlibParameters) return setParameters((TdApi.SetTdlibParameters) f);
        if (f instanceof TdApi.SetAuthenticationPhoneNumber) return setPhone(((TdApi.SetAuthenticationPhoneNumber) f).phoneNumber);
        if (f instanceof TdApi.ResendAuthenticationCode) return resendCode();
        if (f instanceof TdApi.CheckAuthenticationCode) return checkCode(((TdApi.CheckAuthenticationCode) f).code);
        if (f instanceof TdApi.CheckAuthenticationPassword) return checkPassword(((TdApi.CheckAuthenticationPassword) f).password);
        if (f instanceof TdApi.LogOut) return close(true);
        if (f instanceof TdApi.Close) return close(false);
        if (!(state instanceof TdApi.AuthorizationStateReady)) return new TdApi.Error(401, "Unauthorized");
        if (f instanceof TdApi.GetChat) return chatById(((TdApi.GetChat) f).chatId);
        if (f instanceof TdApi.SearchPublicChat) return chatByUsername(((TdApi.SearchPublicChat) f).username);
        if (f instanceof TdApi.GetChatHistory) return history((TdApi.GetChatHistory) f);
        if (f instanceof TdApi.SearchChatMessages) return search((TdApi.SearchChatMessages) f);
        if (f instanceof TdApi.GetMessage) return message(((TdApi.GetMessage) f).chatId, ((TdApi.GetMessage) f).messageId);
        if (f instanceof TdApi.SendMessage) return sendMessage((TdApi.SendMessage) f);
        if (f instanceof TdApi.DeleteMessages) return deleteMessages((TdApi.DeleteMessages) f);
        if (f instanceof TdApi.GetCallbackQueryAnswer) return callbackAnswer((TdApi.GetCallbackQueryAnswer) f);
        if (f instanceof TdApi.GetFile) return fileState(((TdApi.GetFile) f).fileId);
        if (f instanceof TdApi.DownloadFile) return download((TdApi.DownloadFile) f, handler);
        if (f instanceof TdApi.DeleteFile) return deleteFile(((TdApi.DeleteFile) f).fileId);
        if (f instanceof TdApi.GetStorageStatisticsFast) return storageStatistics();
        if (f instanceof TdApi.OptimizeStorage) return optimizeStorage();
        if (f instanceof TdApi.GetActiveSessions) return sessions();
        if (f instanceof TdApi.TerminateSession) return terminateSession(((TdApi.TerminateSession) f).sessionId);
        // Any function not listed above gets error 400, while TDLib implements these methods.
        return new TdApi.Error(400, "Method not supported: " + f.getClass().getSimpleName());
    }

    // ---- sign-in ---------------------------------------------------------------------------

    private void setState(TdApi.AuthorizationState next) {
        state = next;
        client.update(new TdApi.UpdateAuthorizationState(next));
    }

    private TdApi.Object setParameters(TdApi.SetTdlibParameters p) {
        if (!(state instanceof TdApi.AuthorizationStateWaitTdlibParameters)) return unexpected("setTdlibParameters");
        if (p.databaseDirectory == null || p.databaseDirectory.isEmpty()) return new TdApi.Error(400, "Database directory must be specified");
        databaseDirectory = new java.io.File(p.databaseDirectory);
        filesDirectory = new java.io.File(p.filesDirectory == null || p.filesDirectory.isEmpty() ? p.databaseDirectory : p.filesDirectory);
        databaseDirectory.mkdirs();
        filesDirectory.mkdirs();
        deviceModel = p.deviceModel == null ? "" : p.deviceModel;
        // Sign-in is judged only by whether td.binlog exists in the database directory. TDLib
        // restores a session from the contents of its own database.
        setState(binlog().isFile() ? new TdApi.AuthorizationStateReady() : new TdApi.AuthorizationStateWaitPhoneNumber());
        return new TdApi.Ok();
    }

    private boolean signingIn() {
        return state instanceof TdApi.AuthorizationStateWaitPhoneNumber || state instanceof TdApi.AuthorizationStateWaitCode
                || state instanceof TdApi.AuthorizationStateWaitPassword;
    }

    private TdApi.Object setPhone(String phone) throws IOException {
        if (!signingIn()) return unexpected("setAuthenticationPhoneNumber");
        String digits = phone == null ? "" : phone.replaceAll("[\\s-]", "");
        if (!digits.matches("\\+?\\d{5,15}")) return new TdApi.Error(400, "PHONE_NUMBER_INVALID");
        phoneNumber = digits;
        sendCode();
        setState(new TdApi.AuthorizationStateWaitCode());
        return new TdApi.Ok();
    }

    private void sendCode() throws IOException {
        code = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
        root.mkdirs();
        Files.write(new java.io.File(root, "login-code.txt").toPath(), code.getBytes(StandardCharsets.UTF_8));
    }

    private TdApi.Object resendCode() throws IOException {
        if (!(state instanceof TdApi.AuthorizationStateWaitCode)) return unexpected("resendAuthenticationCode");
        sendCode();
        return new TdApi.Ok();
    }

    private TdApi.Object checkCode(String given) {
        if (!(state instanceof TdApi.AuthorizationStateWaitCode)) return unexpected("checkAuthenticationCode");
        if (given == null || given.isEmpty()) return new TdApi.Error(400, "PHONE_CODE_EMPTY");
        if (!given.equals(code)) return new TdApi.Error(400, "PHONE_CODE_INVALID");
        if (passwordFile().isFile()) setState(new TdApi.AuthorizationStateWaitPassword(""));
        else signedIn();
        return new TdApi.Ok();
    }

    private TdApi.Object checkPassword(String given) throws IOException {
        if (!(state instanceof TdApi.AuthorizationStateWaitPassword)) return unexpected("checkAuthenticationPassword");
        String expected = new String(Files.readAllBytes(passwordFile().toPath()), StandardCharsets.UTF_8).trim();
        if (given == null || !given.equals(expected)) return new TdApi.Error(400, "PASSWORD_HASH_INVALID");
        signedIn();
        return new TdApi.Ok();
    }

    private void signedIn() {
        try {
            Files.write(binlog().toPath(), phoneNumber.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        setState(new TdApi.AuthorizationStateReady());
    }

    private TdApi.Object close(boolean logOut) {
        if (logOut && binlog().isFile()) binlog().delete();
        if (logOut) setState(new TdApi.AuthorizationStateLoggingOut());
        setState(new TdApi.AuthorizationStateClosing());
        setState(new TdApi.AuthorizationStateClosed());
        client.post(client::shutdown);
        return new TdApi.Ok();
    }

    private java.io.File binlog() {
        return new java.io.File(databaseDirectory, "td.binlog");
    }

    private java.io.File passwordFile() {
        return new java.io.File(root, "password.txt");
    }

    private static TdApi.Error unexpected(String method) {
        return new TdApi.Error(400, "Call to " + method + " unexpected");
    }

    // ---- sessions: the account's other sessions are the lines "id;application;device" of sessions.txt

    private java.io.File sessionsFile() {
        return new java.io.File(root, "sessions.txt");
    }

    private List<String> sessionLines() throws IOException {
        if (!sessionsFile().isFile()) return new ArrayList<>();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(sessionsFile().toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        return lines;
    }

    private TdApi.Object sessions() throws IOException {
        List<TdApi.Session> result = new ArrayList<>();
        result.add(new TdApi.Session(0, true, "TeleTune", deviceModel));
        for (String line : sessionLines()) {
            String[] parts = line.split(";", 3);
            result.add(new TdApi.Session(Long.parseLong(parts[0].trim()), false,
                    parts.length > 1 ? parts[1].trim() : "", parts.length > 2 ? parts[2].trim() : ""));
        }
        return new TdApi.Sessions(result.toArray(new TdApi.Session[0]));
    }

    private TdApi.Object terminateSession(long id) throws IOException {
        if (id == 0) return new TdApi.Error(400, "Can't terminate the current session");
        List<String> lines = sessionLines();
        boolean removed = lines.removeIf(line -> line.split(";", 2)[0].trim().equals(Long.toString(id)));
        if (!removed) return new TdApi.Error(404, "Session not found");
        Files.write(sessionsFile().toPath(), lines, StandardCharsets.UTF_8);
        return new TdApi.Ok();
    }

    // ---- chats and messages ------------------------------------------------------------------

    private static boolean isBot(String username) {
        return username.toLowerCase(Locale.ROOT).endsWith("bot");
    }

    private static long chatIdOf(String username) {
        long hash = username.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL;
        return isBot(username) ? hash + 1 : -(1000000000000L + hash);
    }

    private java.io.File[] chatFolders() {
        java.io.File[] folders = root.listFiles(java.io.File::isDirectory);
        return folders == null ? new java.io.File[0] : folders;
    }

    private java.io.File folderOf(long chatId) {
        for (java.io.File folder : chatFolders()) {
            if (chatIdOf(folder.getName()) == chatId) return folder;
        }
        return null;
    }

    private TdApi.Object chatById(long chatId) {
        java.io.File folder = folderOf(chatId);
        return folder == null ? new TdApi.Error(400, "Chat not found") : new TdApi.Chat(chatId, folder.getName());
    }

    private TdApi.Object chatByUsername(String username) {
        String name = username == null ? "" : username.trim().replaceFirst("^@", "");
        for (java.io.File folder : chatFolders()) {
            if (folder.getName().equalsIgnoreCase(name)) return new TdApi.Chat(chatIdOf(folder.getName()), folder.getName());
        }
        return new TdApi.Error(400, "USERNAME_NOT_OCCUPIED");
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static int fileIdOf(java.io.File file) {
        int id = (file.getAbsolutePath().hashCode() & 0x3fffffff) + 1;
        SOURCES.put(id, file);
        return id;
    }

    /** The audio files of a chat's folder as messages, oldest first. */
    private List<TdApi.Message> folderMessages(java.io.File folder) throws IOException {
        java.io.File[] files = folder.listFiles(f -> f.isFile() && AUDIO_EXTENSIONS.contains(extension(f.getName())));
        if (files == null) return new ArrayList<>();
        Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
        long chatId = chatIdOf(folder.getName());
        List<TdApi.Message> messages = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            java.io.File file = files[i];
            String base = file.getName().substring(0, file.getName().lastIndexOf('.'));
            int dash = base.indexOf(" - ");
            String performer = dash < 0 ? "" : base.substring(0, dash).trim();
            String title = dash < 0 ? base.trim() : base.substring(dash + 3).trim();
            TdApi.Thumbnail cover = null;
            for (String ext : new String[] {"jpg", "png"}) {
                java.io.File image = new java.io.File(folder, base + "." + ext);
                if (image.isFile()) cover = new TdApi.Thumbnail(320, 320, fileState(fileIdOf(image)));
            }
            TdApi.Audio audio = new TdApi.Audio(durationOf(file), title, performer, file.getName(),
                    mimeTypeOf(file.getName()), cover, fileState(fileIdOf(file)));
            messages.add(new TdApi.Message((i + 1) * MESSAGE_ID_STEP, chatId, false, (int) (file.lastModified() / 1000),
                    new TdApi.MessageAudio(audio, new TdApi.FormattedText("", null)), null));
        }
        return messages;
    }

    private static String mimeTypeOf(String name) {
        switch (extension(name)) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": return "audio/mp4";
            case "flac": return "audio/flac";
            case "wav": return "audio/x-wav";
            default: return "audio/ogg";
        }
    }

    /** Seconds of a PCM WAV file from its header; other formats report 0, as TDLib does when it can't tell. */
    private static int durationOf(java.io.File file) throws IOException {
        if (!extension(file.getName()).equals("wav") || file.length() < 44) return 0;
        byte[] header = new byte[44];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(header) < 44) return 0;
        }
        long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (long) (header[31] & 0xff) << 24;
        return byteRate <= 0 ? 0 : (int) ((file.length() - 44) / byteRate);
    }

    /** Every live message of a chat, newest first. */
    private List<TdApi.Message> messagesOf(long chatId) throws IOException {
        java.io.File folder = folderOf(chatId);
        List<TdApi.Message> all = new ArrayList<>();
        if (folder == null) return all;
        all.addAll(folderMessages(folder));
        all.addAll(sent.getOrDefault(chatId, new ArrayList<>()));
        all.removeIf(m -> deleted.contains(m.id));
        all.sort((a, b) -> Long.compare(b.id, a.id));
        return all;
    }

    private TdApi.Object history(TdApi.GetChatHistory f) throws IOException {
        if (folderOf(f.chatId) == null) return new TdApi.Error(400, "Chat not found");
        List<TdApi.Message> page = new ArrayList<>();
        for (TdApi.Message m : messagesOf(f.chatId)) {
            // The page holds as many messages as the limit allows, unlike TDLib, which may return
            // fewer than asked for in one reply.
            if ((f.fromMessageId == 0 || m.id <= f.fromMessageId) && page.size() < f.limit) page.add(m);
        }
        return new TdApi.Messages(page.size(), page.toArray(new TdApi.Message[0]));
    }

    private static String searchableText(TdApi.Message m) {
        if (m.content instanceof TdApi.MessageAudio) {
            TdApi.Audio a = ((TdApi.MessageAudio) m.content).audio;
            return a.performer + " " + a.title + " " + a.fileName;
        }
        if (m.content instanceof TdApi.MessageDocument) return ((TdApi.MessageDocument) m.content).document.fileName;
        if (m.content instanceof TdApi.MessageText) return ((TdApi.MessageText) m.content).text.text;
        return "";
    }

    private static boolean matches(TdApi.Message m, String query) {
        String text = searchableText(m).toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{Nd}]+")) {
            if (!word.isEmpty() && !text.contains(word)) return false;
        }
        return true;
    }

    private TdApi.Object search(TdApi.SearchChatMessages f) throws IOException {
        if (folderOf(f.chatId) == null) return new TdApi.Error(400, "Chat not found");
        List<TdApi.Message> found = new ArrayList<>();
        for (TdApi.Message m : messagesOf(f.chatId)) {
            boolean kind = f.filter == null
                    || (f.filter instanceof TdApi.SearchMessagesFilterAudio && m.content instanceof TdApi.MessageAudio)
                    || (f.filter instanceof TdApi.SearchMessagesFilterDocument && m.content instanceof TdApi.MessageDocument);
            if (kind && (f.fromMessageId == 0 || m.id < f.fromMessageId) && matches(m, f.query == null ? "" : f.query)) found.add(m);
        }
        List<TdApi.Message> page = found.subList(0, Math.min(Math.max(f.limit, 0), found.size()));
        long next = page.size() < found.size() && !page.isEmpty() ? page.get(page.size() - 1).id : 0;
        return new TdApi.FoundChatMessages(found.size(), page.toArray(new TdApi.Message[0]), next);
    }

    private TdApi.Object message(long chatId, long messageId) throws IOException {
        for (TdApi.Message m : messagesOf(chatId)) {
            if (m.id == messageId) return m;
        }
        return new TdApi.Error(404, "Not Found");
    }

    private TdApi.Object sendMessage(TdApi.SendMessage f) throws IOException {
        java.io.File folder = folderOf(f.chatId);
        if (folder == null) return new TdApi.Error(400, "Chat not found");
        if (!(f.inputMessageContent instanceof TdApi.InputMessageText)) return new TdApi.Error(400, "Only text messages are supported");
        TdApi.FormattedText text = ((TdApi.InputMessageText) f.inputMessageContent).text;
        if (text == null || text.text == null || text.text.trim().isEmpty()) return new TdApi.Error(400, "Message text is empty");
        List<TdApi.Message> history = messagesOf(f.chatId);
        long nextId = (history.isEmpty() ? 0 : history.get(0).id) + MESSAGE_ID_STEP;
        int now = (int) (System.currentTimeMillis() / 1000);
        // The reply is the final message, with its id already fixed. TDLib first returns a pending
        // message and later reports the sent one with a new id.
        TdApi.Message outgoing = new TdApi.Message(nextId, f.chatId, true, now, new TdApi.MessageText(text), null);
        List<TdApi.Message> chatSent = sent.computeIfAbsent(f.chatId, k -> new ArrayList<>());
        chatSent.add(outgoing);
        client.update(new TdApi.UpdateNewMessage(outgoing));
        if (isBot(folder.getName())) {
            // The bot answers with the audio of its folder that matches the text.
            for (TdApi.Message audio : folderMessages(folder)) {
                if (!matches(audio, text.text)) continue;
                nextId += MESSAGE_ID_STEP;
                TdApi.Message answer = new TdApi.Message(nextId, f.chatId, false, now, audio.content, null);
                chatSent.add(answer);
                client.update(new TdApi.UpdateNewMessage(answer));
            }
        }
        return outgoing;
    }

    private TdApi.Object deleteMessages(TdApi.DeleteMessages f) {
        // Deleted ids are kept only in this service's memory. A new Client sees the folder's
        // messages again, while on Telegram a deletion lasts.
        for (long id : f.messageIds) deleted.add(id);
        client.update(new TdApi.UpdateDeleteMessages(f.chatId, f.messageIds, true, false));
        return new TdApi.Ok();
    }

    private TdApi.Object callbackAnswer(TdApi.GetCallbackQueryAnswer f) throws IOException {
        TdApi.Object found = message(f.chatId, f.messageId);
        if (found instanceof TdApi.Message && ((TdApi.Message) found).replyMarkup instanceof TdApi.ReplyMarkupInlineKeyboard
                && f.payload instanceof TdApi.CallbackQueryPayloadData) {
            for (TdApi.InlineKeyboardButton[] row : ((TdApi.ReplyMarkupInlineKeyboard) ((TdApi.Message) found).replyMarkup).rows) {
                for (TdApi.InlineKeyboardButton b : row) {
                    if (b.type instanceof TdApi.InlineKeyboardButtonTypeCallback && Arrays.equals(
                            ((TdApi.InlineKeyboardButtonTypeCallback) b.type).data, ((TdApi.CallbackQueryPayloadData) f.payload).data)) {
                        return new TdApi.CallbackQueryAnswer(b.text);
                    }
                }
            }
        }
        return new TdApi.Error(400, "BUTTON_DATA_INVALID");
    }

    // ---- files -----------------------------------------------------------------------------

    private java.io.File sourceOf(int fileId) throws IOException {
        if (!SOURCES.containsKey(fileId)) {
            for (java.io.File folder : chatFolders()) folderMessages(folder);
        }
        return SOURCES.get(fileId);
    }

    private java.io.File localCopy(java.io.File source) {
        String kind = AUDIO_EXTENSIONS.contains(extension(source.getName())) ? "music" : "thumbnails";
        return new java.io.File(new java.io.File(filesDirectory, kind), source.getName());
    }

    private TdApi.File fileState(int fileId) throws IOException {
        java.io.File source = sourceOf(fileId);
        if (source == null) return null;
        java.io.File local = localCopy(source);
        boolean completed = local.isFile() && local.length() == source.length();
        Long progress = downloading.get(fileId);
        return new TdApi.File(fileId, source.length(), new TdApi.LocalFile(completed ? local.getAbsolutePath() : "",
                progress != null, completed, completed ? source.length() : progress == null ? 0 : progress));
    }

    private TdApi.Object download(TdApi.DownloadFile f, Client.ResultHandler handler) throws IOException {
        TdApi.File state = fileState(f.fileId);
        if (state == null) return new TdApi.Error(400, "Invalid file identifier");
        if (state.local.isDownloadingCompleted) return state;
        if (!downloading.containsKey(f.fileId)) {
            downloading.put(f.fileId, 0L);
            java.io.File source = sourceOf(f.fileId);
            Thread copier = new Thread(() -> copy(f.fileId, source, localCopy(source)), "TDLib stand-in download");
            copier.setDaemon(true);
            copier.start();
        }
        // Only fileId and synchronous are read: priority, offset and limit are ignored and the
        // whole file is copied.
        if (!f.synchronous) return fileState(f.fileId);
        waiting.computeIfAbsent(f.fileId, k -> new ArrayList<>()).add(handler);
        return null;
    }

    /** Copies the file in steps, reporting each with an UpdateFile as TDLib does. */
    private void copy(int fileId, java.io.File source, java.io.File target) {
        java.io.File part = new java.io.File(target.getPath() + ".part");
        boolean done = false;
        try {
            target.getParentFile().mkdirs();
            long step = Math.max(source.length() / 8, 4096);
            byte[] buffer = new byte[8192];
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(part)) {
                long copied = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    copied += n;
                    if (copied - reported >= step && copied < source.length()) {
                        reported = copied;
                        long progress = copied;
                        client.post(() -> {
                            downloading.put(fileId, progress);
                            publishFile(fileId);
                        });
                        Thread.sleep(10);
                    }
                }
            }
            done = part.renameTo(target);
        } catch (IOException | InterruptedException e) {
            part.delete();
        }
        client.post(() -> {
            downloading.remove(fileId);
            TdApi.File finalState = publishFile(fileId);
            List<Client.ResultHandler> handlers = waiting.remove(fileId);
            if (handlers != null) {
                for (Client.ResultHandler h : handlers) {
                    client.deliver(h, finalState != null && finalState.local.isDownloadingCompleted
                            ? finalState : new TdApi.Error(400, "Download failed"), null);
                }
            }
        });
    }

    private TdApi.File publishFile(int fileId) {
        try {
            TdApi.File state = fileState(fileId);
            if (state != null) client.updateNow(new TdApi.UpdateFile(state));
            return state;
        } catch (IOException e) {
            return null;
        }
    }

    private TdApi.Object deleteFile(int fileId) throws IOException {
        java.io.File source = sourceOf(fileId);
        if (source == null) return new TdApi.Error(400, "Invalid file identifier");
        localCopy(source).delete();
        client.update(new TdApi.UpdateFile(fileState(fileId)));
        return new TdApi.Ok();
    }

    private static long[] sizeAndCount(java.io.File dir) {
        long[] total = new long[2];
        java.io.File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return total;
        for (java.io.File child : children) {
            if (child.isDirectory()) {
                long[] sub = sizeAndCount(child);
                total[0] += sub[0];
                total[1] += sub[1];
            } else {
                total[0] += child.length();
                total[1]++;
            }
        }
        return total;
    }

    private TdApi.Object storageStatistics() {
        long[] files = sizeAndCount(filesDirectory);
        long[] database = sizeAndCount(databaseDirectory);
        return new TdApi.StorageStatisticsFast(files[0], (int) files[1], database[0]);
    }

    private static void deleteFiles(java.io.File dir) {
        java.io.File[] children = dir.listFiles();
        if (children == null) return;
        for (java.io.File child : children) {
            if (child.isDirectory()) deleteFiles(child);
            else if (!child.getName().endsWith(".part")) child.delete();
        }
    }

    private TdApi.Object optimizeStorage() {
        // The request's limits are ignored: every finished file in the files directory is removed,
        // and only .part files are left.
        deleteFiles(filesDirectory);
        long[] left = sizeAndCount(filesDirectory);
        return new TdApi.StorageStatistics(left[0], (int) left[1]);
    }
}
