/*
 * Keeps one chat's history and attachments as encrypted files in a private directory for each
 * account and character, and writes each file atomically as chunked AES-GCM under a device
 * keystore key. All instances for the same directory share one Scope, found through a weakly held
 * map. The Scope's monitor serializes reads and writes. Its generation counter makes every
 * instance opened before a clear() fail afterwards. Saving the "turns" snapshot can carry a list
 * of attachment blobs to delete; those names are blocked at once and deleted, and failed deletions
 * stay in the snapshot for a later retry. Writes go through write() and transfer(), reads through
 * decrypt() and transfer(), and all three share one file layout.
 */
package club.lanlerex.family;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class LocalChatHistory {
    /**
     * FORMAT opens every file and is checked first on read. CHUNK is the plaintext size of each
     * encrypted block. HEADER is 4 + 16 + 8 = 28 bytes for the format, the random prefix and the
     * plaintext length.
     */
    private static final int FORMAT = 0x4d434801, CHUNK = 256 * 1024, NONCE = 12, TAG = 16,
            HEADER = Integer.BYTES + 16 + Long.BYTES;
    private static final String KEY_ALIAS = "club.lanlerex.family.local-chat.v1";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Receives each encrypted or decrypted block, so one transfer loop can fill a file, a byte
     * array or a RandomAccessFile.
     */
    private interface Destination { void write(byte[] bytes) throws IOException; }
    /**
     * Maps each chat directory to its shared Scope. Weak values let a Scope go once no instance
     * holds it, and the constructor prunes dead entries.
     */
    private static final HashMap<File, WeakReference<Scope>> SCOPES = new HashMap<>();
    /**
     * Cached for the process by deviceKey(), guarded by the class monitor.
     */
    private static SecretKey deviceKey;
    private final File directory;
    private final File cache;
    private final Scope scope;
    /**
     * Scope generation at construction; once clear() raises the shared value, this instance
     * rejects further use, even if it was the one that cleared.
     */
    private final long generation;
    /**
     * When non-null, used instead of the keystore key.
     */
    private final SecretKey testKey;

    LocalChatHistory(Context context, String account, String character) {
        this(context.getNoBackupFilesDir(), context.getCacheDir(), account, character, null);
    }

    LocalChatHistory(File noBackup, File cache, String account, String character, SecretKey testKey) {
        if (account == null || account.trim().isEmpty() || character == null || character.trim().isEmpty())
            throw new IllegalArgumentException("缺少聊天账号或人物");
        // The length prefix keeps account and character apart in the hash: ("ab", "c") hashes
        // "2:abc" while ("a", "bc") hashes "1:abc".
        directory = new File(new File(noBackup, "private-chat-v1"),
                digest(account.length() + ":" + account + character));
        this.cache = cache;
        this.testKey = testKey;
        synchronized (SCOPES) {
            SCOPES.values().removeIf(reference -> reference.get() == null);
            WeakReference<Scope> reference = SCOPES.get(directory);
            Scope current = reference == null ? null : reference.get();
            // Reusing a live Scope makes every instance for the same chat lock the same monitor
            // and see the same blocked names.
            scope = current == null ? new Scope() : current;
            if (current == null) SCOPES.put(directory, new WeakReference<>(scope));
        }
        generation = scope.generation;
    }

    /**
     * Lowercase hex SHA-256, always 64 characters, which readSnapshot relies on when it checks
     * blob names and bounds the cleanup count.
     */
    private static String digest(String text) {
        try {
            byte[] value = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            char[] hex = "0123456789abcdef".toCharArray();
            StringBuilder out = new StringBuilder(value.length * 2);
            for (byte item : value)
                out.append(hex[(item & 0xff) >>> 4]).append(hex[item & 0x0f]);
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is treated as impossible.
            throw new AssertionError(e);
        }
    }

    private static String blobName(String id) {
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("缺少附件编号");
        // Hashing the id gives a fixed-length file name whatever characters the id holds.
        return "attachment-" + digest(id);
    }

    /**
     * Loads the key under KEY_ALIAS from the Android keystore, or creates a 256-bit AES key
     * limited to GCM without padding, then caches it.
     */
    private static synchronized SecretKey deviceKey()
            throws GeneralSecurityException, IOException {
        if (deviceKey == null) {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            SecretKey current = (SecretKey) store.getKey(KEY_ALIAS, null);
            if (current == null) {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256).build());
                current = generator.generateKey();
            }
            deviceKey = current;
        }
        return deviceKey;
    }

    private void checkGeneration() throws IOException {
        if (generation != scope.generation) throw new IOException("这段聊天记录已清空");
    }

    /**
     * Returns the decrypted snapshot JSON, or null when no snapshot has been written. It first
     * removes any ".clearing" directory left by a clear that stopped partway.
     */
    String load() throws IOException {
        synchronized (scope) {
            checkGeneration();
            removeDirectory(tombstone());
            return readSnapshot();
        }
    }

    void save(String json) throws IOException { saveDeletion(json, Collections.emptySet()); }

    void saveDeletion(String json, Set<String> attachments) throws IOException {
        synchronized (scope) {
            checkGeneration();
            // Loads any persisted cleanup list first, so rewriting the snapshot does not drop
            // names that an earlier session failed to delete.
            if (!scope.cleanupLoaded) readSnapshot();
            Set<String> cleanup = new HashSet<>(scope.pendingCleanup);
            for (String id : attachments) cleanup.add(blobName(id));
            byte[] content = json.getBytes(StandardCharsets.UTF_8);
            if (!cleanup.isEmpty()) {
                // A leading zero byte marks a list of attachment blobs still to be deleted.
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                try (DataOutputStream data = new DataOutputStream(payload)) {
                    data.writeByte(0);
                    data.writeInt(cleanup.size());
                    for (String name : cleanup) data.writeUTF(name);
                    data.write(content);
                }
                content = payload.toByteArray();
            }
            // The snapshot with the list is written before any blob is deleted, so a crash in
            // between leaves the deletions recorded for the next readSnapshot.
            writeBytes("turns", content);
            // Blocked names make hasBlob, readBlob, openFile and write treat those attachments as
            // gone even while deleting the file fails; only clear() unblocks them.
            scope.blockedBlobs.addAll(cleanup);
            scope.pendingCleanup.addAll(cleanup);
            cleanupBlobs();
        }
    }

    private String readSnapshot() throws IOException {
        byte[] content = readBytes("turns", Integer.MAX_VALUE - 8);
        int offset = 0;
        if (content != null && content.length > 0 && content[0] == 0) {
            try (DataInputStream data = new DataInputStream(
                    new ByteArrayInputStream(content, 1, content.length - 1))) {
                int count = data.readInt();
                // Each entry takes at least 77 bytes (a 2-byte length, the 11-character prefix and
                // 64 hex digits). With 154 bytes left, at most 2 names can be valid, so a corrupt
                // count cannot drive the loop.
                if (count < 0 || count > data.available() / (Short.BYTES + "attachment-".length() + 64))
                    throw new IOException("聊天附件清理记录格式异常");
                Set<String> pending = new HashSet<>();
                for (int index = 0; index < count; index += 1) {
                    String name = data.readUTF();
                    if (!name.matches("attachment-[0-9a-f]{64}"))
                        throw new IOException("聊天附件编号异常");
                    pending.add(name);
                }
                scope.blockedBlobs.addAll(pending);
                scope.pendingCleanup.addAll(pending);
                // Bytes consumed from the stream mark where the JSON starts.
                offset = content.length - data.available();
            }
        }
        scope.cleanupLoaded = true;
        cleanupBlobs();
        return content == null ? null : new String(content, offset, content.length - offset,
                StandardCharsets.UTF_8);
    }

    /**
     * A name leaves the pending set only when its file is deleted or already absent; failed
     * deletions stay pending and are written into the next snapshot.
     */
    private void cleanupBlobs() {
        scope.pendingCleanup.removeIf(name -> {
            try {
                Files.deleteIfExists(new File(directory, name).toPath());
                return true;
            } catch (IOException failed) {
                return false;
            }
        });
    }

    boolean hasBlob(String logicalName) {
        synchronized (scope) {
            String name = blobName(logicalName);
            // Returns false rather than throwing when this instance is stale.
            return generation == scope.generation && !scope.blockedBlobs.contains(name)
                    && new File(directory, name).isFile();
        }
    }

    void putBlob(String logicalName, byte[] content) throws IOException {
        writeBytes(blobName(logicalName), content);
    }

    byte[] readBlob(String logicalName) throws IOException {
        synchronized (scope) {
            checkGeneration();
            String name = blobName(logicalName);
            return scope.blockedBlobs.contains(name) ? null : readBytes(name, 20 * 1024 * 1024);
        }
    }

    void putFile(String logicalName, RandomAccessFile content) throws IOException {
        // The caller's file position is restored after the whole file, from offset 0, has been
        // encrypted.
        long position = content.getFilePointer();
        try {
            content.seek(0);
            write(blobName(logicalName), content.length(), content);
        } finally {
            content.seek(position);
        }
    }

    /**
     * Decrypts the blob into a temporary file in the cache directory and returns it positioned at
     * 0, and the caller must close it. Returns null for blocked or absent blobs.
     */
    RandomAccessFile openFile(String logicalName) throws IOException {
        synchronized (scope) {
            checkGeneration();
            String name = blobName(logicalName);
            if (scope.blockedBlobs.contains(name)) return null;
            File source = new File(directory, name);
            if (!source.isFile()) return null;
            File temporary = File.createTempFile("chat-playback-", ".part", cache);
            RandomAccessFile output = new RandomAccessFile(temporary, "rw");
            try {
                // The name is removed at once, so the plaintext stays reachable only through the
                // open handle.
                Files.delete(temporary.toPath());
                // No size limit applies here because the output goes to disk, not memory.
                decrypt(source, Long.MAX_VALUE, output::write);
                output.seek(0);
                return output;
            } catch (IOException | RuntimeException failed) {
                // Closed on failure because the caller never receives the handle.
                output.close();
                throw failed;
            }
        }
    }

    private File tombstone() {
        return new File(directory.getParentFile(), directory.getName() + ".clearing");
    }

    void clear() throws IOException {
        synchronized (scope) {
            checkGeneration();
            File tombstone = tombstone();
            removeDirectory(tombstone);
            // Renaming atomically first makes the chat disappear in one step. If deletion below
            // stops partway, load() removes the leftover tombstone.
            if (directory.exists())
                Files.move(directory.toPath(), tombstone.toPath(), StandardCopyOption.ATOMIC_MOVE);
            // Invalidates every instance created before this call, including this one.
            scope.generation += 1;
            scope.blockedBlobs.clear();
            scope.pendingCleanup.clear();
            scope.cleanupLoaded = true;
            removeDirectory(tombstone);
        }
    }

    /**
     * Deletes only the direct children and then the directory, which is enough because write()
     * creates only plain files in it.
     */
    private static void removeDirectory(File directory) throws IOException {
        if (!directory.exists()) return;
        File[] files = directory.listFiles();
        if (files == null) throw new IOException("无法清理聊天存储");
        for (File file : files) Files.delete(file.toPath());
        Files.delete(directory.toPath());
    }

    /**
     * Wraps the array as a DataInput so snapshots and blobs share the streamed path that putFile
     * uses.
     */
    private void writeBytes(String name, byte[] content) throws IOException {
        try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(content))) {
            write(name, content.length, data);
        }
    }

    /**
     * Writes the header and encrypted blocks to ".writing", syncs it, then atomically renames it
     * over the target, so a reader sees either the old file or the complete new one. Blocked names
     * are skipped silently. One temporary name suffices because the scope lock serializes writes
     * in this directory.
     */
    private void write(String name, long length, DataInput data) throws IOException {
        synchronized (scope) {
            checkGeneration();
            if (scope.blockedBlobs.contains(name)) return;
            Files.createDirectories(directory.toPath());
            File temporary = new File(directory, ".writing");
            File target = new File(directory, name);
            try (FileOutputStream stream = new FileOutputStream(temporary);
                 DataOutputStream output = new DataOutputStream(stream)) {
                byte[] prefix = new byte[16];
                RANDOM.nextBytes(prefix);
                output.writeInt(FORMAT);
                output.write(prefix);
                output.writeLong(length);
                // The target, not the temporary file, is passed so the authenticated name matches
                // the one decrypt reads from.
                transfer(data, output::write, target, prefix, length, true);
                // Forces the data to storage before the rename makes it visible.
                stream.getFD().sync();
            } catch (Throwable failed) {
                Files.deleteIfExists(temporary.toPath());
                throw failed;
            }
            try {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable failed) {
                Files.deleteIfExists(temporary.toPath());
                throw failed;
            }
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Returns null when the file does not exist; limit caps the plaintext size held in memory.
     */
    private byte[] readBytes(String name, int limit) throws IOException {
        File file = new File(directory, name);
        if (!file.isFile()) return null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        decrypt(file, limit, output::write);
        return output.toByteArray();
    }

    private void decrypt(File source, long limit, Destination destination) throws IOException {
        try (DataInputStream input = new DataInputStream(new FileInputStream(source))) {
            if (input.readInt() != FORMAT) throw new IOException("聊天记录格式无法识别");
            byte[] prefix = new byte[16];
            input.readFully(prefix);
            long length = input.readLong();
            // Example: length 300,000 gives blocks = 299,999 / 262,144 + 1 = 2, so the file must
            // be 28 + 300,000 + 2 × 28 = 300,084 bytes. Length 0 still has one block, 56 bytes in
            // all.
            long blocks = length > 0 ? (length - 1) / CHUNK + 1 : 1;
            long fileLength = source.length();
            if (length < 0 || length > limit || length > fileLength
                    || fileLength - length - HEADER != blocks * (NONCE + TAG))
                throw new IOException("聊天记录长度异常");
            transfer(input, destination, source, prefix, length, false);
        }
    }

    private void transfer(DataInput input, Destination destination, File source, byte[] prefix,
             long length, boolean encrypt) throws IOException {
        try {
            SecretKey key = testKey == null ? deviceKey() : testKey;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] identity = (directory.getName() + "/" + source.getName())
                    .getBytes(StandardCharsets.UTF_8);
            long remaining = length;
            // Decryption reads each block's tag along with its ciphertext, so the buffer is TAG
            // bytes larger.
            byte[] buffer = new byte[(int) Math.min(remaining, CHUNK) + (encrypt ? 0 : TAG)];
            for (long block = 0; ; block += 1) {
                int size = (int) Math.min(remaining, CHUNK);
                if (encrypt) {
                    // Initializing without an IV lets the provider pick a fresh random nonce for
                    // every block, which is stored before the block.
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    byte[] nonce = cipher.getIV();
                    if (nonce.length != NONCE) throw new IOException("不支持的设备加密参数");
                    destination.write(nonce);
                } else {
                    byte[] nonce = new byte[NONCE];
                    input.readFully(nonce);
                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG * 8, nonce));
                }
                // Binding the directory and file names makes a file moved to another name or chat
                // fail authentication.
                cipher.updateAAD(identity);
                // The 16 prefix bytes, the length and the block index fill the 32 bytes, so
                // reordered, dropped or resized blocks fail the tag check.
                cipher.updateAAD(ByteBuffer.allocate(32).put(prefix).putLong(length)
                        .putLong(block).array());
                int inputSize = size + (encrypt ? 0 : TAG);
                input.readFully(buffer, 0, inputSize);
                // doFinal appends the tag when encrypting and checks and strips it when
                // decrypting; a bad tag surfaces as a GeneralSecurityException.
                destination.write(cipher.doFinal(buffer, 0, inputSize));
                remaining -= size;
                // A zero-length plaintext still runs one pass, producing a block of nonce and tag
                // only.
                if (remaining <= 0) break;
            }
        } catch (GeneralSecurityException failed) {
            throw new IOException("无法使用本机密钥读写聊天记录", failed);
        }
    }

    /**
     * Per-directory state shared by all instances. generation is volatile because the constructor
     * reads it outside the scope monitor, while the other fields are used under that monitor.
     */
    private static final class Scope {
        volatile long generation;
        boolean cleanupLoaded;
        final Set<String> blockedBlobs = new HashSet<>();
        final Set<String> pendingCleanup = new HashSet<>();
    }
}
