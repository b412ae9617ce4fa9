package ru.bridelio.flowchat.data

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object MediaIntegrity {
	fun sha256(file: File): String {
		val digest = MessageDigest.getInstance("SHA-256")
		FileInputStream(file).use { input ->
			val buf = ByteArray(32 * 1024)
			while (true) {
				val n = input.read(buf)
				// read returns -1 at end of stream, which ends the loop.
				if (n <= 0) break
				digest.update(buf, 0, n)
			}
		}
		// Lowercase hex, two characters per byte, so 32 digest bytes give 64 characters.
		return digest.digest().joinToString(separator = "") { "%02x".format(it) }
	}

	fun sha256(bytes: ByteArray): String {
		return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) }
	}

	/** Сверяет sha256 файла с ожидаемым hex-значением (64 символа). */
	fun matchesSha256(file: File, expectedHex: String): Boolean {
		// Lowercased to match sha256 output; a wrong length fails without reading the file.
		val expected = expectedHex.trim().lowercase()
		if (expected.length != 64) return false
		return sha256(file) == expected
	}

	/**
	 * Переносит `from` в `dest` переименованием; если переименование не удалось — fallback copy+delete.
	 */
	fun atomicRename(from: File, dest: File): File {
		dest.parentFile?.mkdirs()
		// Same file: deleting dest below would destroy the source.
		if (from.canonicalPath == dest.canonicalPath) return dest
		if (dest.exists()) dest.delete()
		val ok = from.renameTo(dest)
		if (!ok) {
			// переименовать не вышло — копируем, затем чистим источник
			from.copyTo(dest, overwrite = true)
			// The source is deleted only after the copy has completed.
			from.delete()
		}
		return dest
	}

	/** Всё ли скачано: есть файл, размер > 0 и совпадает с ожидаемым, если тот задан. */
	fun isComplete(file: File, expectedSize: Long?): Boolean {
		if (!file.isFile || file.length() <= 0L) return false
		// A size of 0 or less means unknown, so any non-empty file passes.
		return expectedSize == null || expectedSize <= 0L || file.length() == expectedSize
	}
}
