/*
 * Keeps short-lived handoff requests on disk, one properties file per code, mode and owner, so a
 * pending request can be found again later. Codes and account names are stored only as labelled
 * SHA-256 hex digests. start creates or reuses a record, recordRecipient binds the account that
 * received it, find and receivedNewAccount look records up, and finish removes one. Every read or
 * write of the files happens under one static lock. start, find and receivedNewAccount rescan the
 * directory and prune stale files as they go.
 */
package club.lanlerex.family;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

final class HandoffAttempts {
  /**
   * Twelve minutes in milliseconds; each new record expires this long after the clock reading
   * taken in start.
   */
  private static final long LIFETIME_MS = 720_000L;
  /**
   * Static, so every instance in the process shares it, even instances built on different roots.
   */
  private static final Object LOCK = new Object();
  /**
   * Matches the 64 lowercase hex characters that hash produces; read rejects any field outside
   * this form.
   */
  private static final Pattern HASH = Pattern.compile("[a-f0-9]{64}");
  private static final Pattern ID =
      Pattern.compile("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");

  private final Path directory;
  private final LongSupplier clock;

  HandoffAttempts(Path root, LongSupplier clock) {
    // Versioned subdirectory holding every .pending record and every temporary file; record file
    // names are built from record fields by file().
    directory = root.resolve("handoff-attempts-v1");
    this.clock = clock;
  }

  /**
   * Returns a live record that findLocked matches instead of creating a second one, so repeated
   * calls within the lifetime share one requestId. A "current" request needs a non-empty owner,
   * while a "new" one may have none. The lookup and the write both happen under LOCK, so two
   * concurrent starts cannot both create a record.
   */
  Attempt start(String code, String mode, String owner) throws IOException {
    if (Site.handoffCode(code).isEmpty() || !validMode(mode) || "current".equals(mode) && owner.isEmpty()) {
      throw new IllegalArgumentException("交接请求不完整");
    }
    synchronized (LOCK) {
      var old = findLocked(codeHash(code), mode, owner);
      if (old != null) return old;
      var attempt = new Attempt(
          codeHash(code),
          mode,
          accountHash(owner),
          UUID.randomUUID().toString(),
          clock.getAsLong() + LIFETIME_MS,
          "");
      write(attempt);
      return attempt;
    }
  }

  /**
   * Lookup only: an invalid code or mode yields null here, where start throws.
   */
  Attempt find(String code, String mode, String owner) throws IOException {
    if (Site.handoffCode(code).isEmpty() || !validMode(mode)) return null;
    synchronized (LOCK) {
      return findLocked(codeHash(code), mode, owner);
    }
  }

  /**
   * A record matches when code and mode agree and the caller's account hash equals either its
   * recorded recipient or its owner. A direct match returns at once, even if a fallback was found
   * earlier. For a "new" request with no owner given, a record bound to someone else can still be
   * returned as the fallback, and the soonest-expiring one is chosen: with candidates expiring at
   * 5,000 and 9,000, the first wins.
   */
  private Attempt findLocked(String codeHash, String mode, String owner) throws IOException {
    var ownerHash = accountHash(owner);
    Attempt fallback = null;
    for (var attempt : active()) {
      if (!attempt.codeHash().equals(codeHash) || !attempt.mode().equals(mode)) continue;
      if (ownerHash.equals(attempt.recipientHash()) || ownerHash.equals(attempt.ownerHash())) {
        return attempt;
      }
      if ("new".equals(mode)
          && owner.isEmpty()
          && (fallback == null || attempt.expiresAt() < fallback.expiresAt())) {
        fallback = attempt;
      }
    }
    return fallback;
  }

  /**
   * Rereads the stored file rather than trusting expected, so a record that was replaced, removed
   * or expired since the caller fetched it is refused. For "current" the recipient must be the
   * owner. Once a recipient is recorded, a different one is refused, and the same one simply
   * rewrites an identical record.
   */
  void recordRecipient(Attempt expected, String recipient) throws IOException {
    synchronized (LOCK) {
      var actual = read(file(expected));
      if (!sameRequest(expected, actual)
          || actual.expiresAt() <= clock.getAsLong()
          || recipient.isEmpty()) {
        throw new IOException("交接恢复记录已失效");
      }
      var recipientHash = accountHash(recipient);
      if ("current".equals(actual.mode()) && !actual.ownerHash().equals(recipientHash)
          || !actual.recipientHash().isEmpty() && !actual.recipientHash().equals(recipientHash)) {
        throw new IOException("交接恢复账户不匹配");
      }
      // Only recipientHash changes, and the same path is overwritten because file() does not use
      // the recipient.
      write(new Attempt(
          actual.codeHash(),
          actual.mode(),
          actual.ownerHash(),
          actual.requestId(),
          actual.expiresAt(),
          recipientHash));
    }
  }

  /** An active new-account request already recorded for the given recipient account. */
  Attempt receivedNewAccount(String account) throws IOException {
    synchronized (LOCK) {
      // active() runs even when the account is empty, so stale files are pruned on every call.
      var attempts = active();
      if (account.isEmpty()) return null;
      var recipient = accountHash(account);
      for (var attempt : attempts) {
        if ("new".equals(attempt.mode()) && recipient.equals(attempt.recipientHash())) return attempt;
      }
      return null;
    }
  }

  /**
   * Deletes only while the stored requestId still matches, so a newer record that a later start
   * wrote to the same path is kept.
   */
  void finish(Attempt attempt) throws IOException {
    synchronized (LOCK) {
      var file = file(attempt);
      if (sameRequest(attempt, read(file))) Files.deleteIfExists(file);
    }
  }

  /**
   * Returns the live records in the directory stream's order, which is unspecified. As a side
   * effect it deletes temporary files named as write creates them, and any .pending file that is
   * unreadable, expired or set too far ahead.
   */
  private List<Attempt> active() throws IOException {
    var active = new ArrayList<Attempt>();
    if (!Files.isDirectory(directory)) return active;
    var now = clock.getAsLong();
    try (var files = Files.newDirectoryStream(directory)) {
      for (var path : files) {
        if (path.getFileName().toString().matches("handoff-.*\\.tmp")) {
          Files.deleteIfExists(path);
          continue;
        }
        if (!path.getFileName().toString().endsWith(".pending")) continue;
        var attempt = read(path);
        // Drop expired records and any that expire further ahead than one lifetime.
        if (attempt == null || attempt.expiresAt() <= now || attempt.expiresAt() - now > LIFETIME_MS) {
          Files.deleteIfExists(path);
        } else active.add(attempt);
      }
    }
    return active;
  }

  private static boolean sameRequest(Attempt expected, Attempt actual) {
    return actual != null && expected.requestId().equals(actual.requestId());
  }

  private static boolean validMode(String mode) {
    return "new".equals(mode) || "current".equals(mode);
  }

  /**
   * Returns null for anything malformed: a missing file, a field failing its pattern, or an expiry
   * that does not parse (NumberFormatException is an IllegalArgumentException). It also returns
   * null for a record whose fields map to a file name other than the one it was read from.
   */
  private Attempt read(Path path) throws IOException {
    if (!Files.isRegularFile(path)) return null;
    var properties = new Properties();
    try (var input = Files.newInputStream(path)) {
      properties.load(input);
      var code = properties.getProperty("code_hash", "");
      var mode = properties.getProperty("mode", "");
      var owner = properties.getProperty("owner_hash", "");
      var request = properties.getProperty("request_id", "");
      var recipient = properties.getProperty("recipient_hash", "");
      if (!HASH.matcher(code).matches()
          || !validMode(mode)
          || !HASH.matcher(owner).matches()
          || !ID.matcher(request).matches()
          || !recipient.isEmpty() && !HASH.matcher(recipient).matches()) return null;
      var attempt = new Attempt(code, mode, owner, request, Long.parseLong(properties.getProperty("expires", "")), recipient);
      return file(attempt).equals(path) ? attempt : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private Path file(Attempt attempt) {
    return directory.resolve(attempt.codeHash() + "-" + attempt.mode() + "-" + attempt.ownerHash() + ".pending");
  }

  /**
   * Stores into a temporary file, syncs it to disk, then renames it atomically over the target, so
   * readers see either the old record or the complete new one. After a successful move the delete
   * in finally finds nothing. After a failure it removes the partial file.
   */
  private void write(Attempt attempt) throws IOException {
    Files.createDirectories(directory);
    var properties = new Properties();
    properties.setProperty("code_hash", attempt.codeHash());
    properties.setProperty("mode", attempt.mode());
    properties.setProperty("owner_hash", attempt.ownerHash());
    properties.setProperty("request_id", attempt.requestId());
    properties.setProperty("recipient_hash", attempt.recipientHash());
    properties.setProperty("expires", Long.toString(attempt.expiresAt()));
    var temporary = Files.createTempFile(directory, "handoff-", ".tmp");
    try {
      try (var output = new FileOutputStream(temporary.toFile())) {
        properties.store(output, null);
        output.getFD().sync();
      }
      Files.move(temporary, file(attempt), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(temporary);
    }
  }

  private static String codeHash(String code) {
    return hash("code:", Site.handoffCode(code));
  }

  private static String accountHash(String account) {
    return hash("account:", account);
  }

  /**
   * A fixed version tag and the label are prepended, so a code and an account with the same text
   * hash differently. Each byte becomes two lowercase hex digits (0x3f gives "3f"), for 64
   * characters in all.
   */
  private static String hash(String label, String value) {
    try {
      var digest = MessageDigest.getInstance("SHA-256")
          .digest(("lanlerex-handoff-v1:" + label + value).getBytes(StandardCharsets.UTF_8));
      var hex = new StringBuilder(digest.length * 2);
      for (var b : digest) {
        hex.append(Character.forDigit((b & 0xff) >>> 4, 16)).append(Character.forDigit(b & 0x0f, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this cannot happen in practice.
      throw new AssertionError(e);
    }
  }

  /**
   * One stored request; recipientHash stays empty until recordRecipient sets it.
   */
  record Attempt(
      String codeHash,
      String mode,
      String ownerHash,
      String requestId,
      long expiresAt,
      String recipientHash) {}
}
