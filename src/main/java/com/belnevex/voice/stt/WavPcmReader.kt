package com.belnevex.voice.stt

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Reads the PCM samples of a WAV file piece by piece, so long recordings need not fit in memory. */
class WavPcmReader(private val file: File) {
    val sampleRate: Int
    val totalSamples: Long
    private val dataOffset: Long
    private val blockAlign: Int

    init {
        var rate = 0
        var align = 2
        var pos = 12L
        var dataSize = 0L
        RandomAccessFile(file, "r").use { raf ->
            // Walks the RIFF chunks: "fmt " gives rate and frame size, "data" holds the samples.
            while (true) {
                if (pos + 8 > raf.length()) throw IOException("No audio data in ${file.name}")
                raf.seek(pos)
                val id = ByteArray(4).also { raf.readFully(it) }.toString(Charsets.US_ASCII)
                val size = raf.readLittleEndian(4)
                if (id == "data") {
                    // A recording cut short may claim more data than the file holds.
                    dataSize = minOf(size, raf.length() - pos - 8)
                    break
                }
                if (id == "fmt ") {
                    raf.skipBytes(4)
                    rate = raf.readLittleEndian(4).toInt()
                    raf.skipBytes(4)
                    align = raf.readLittleEndian(2).toInt()
                }
                pos += 8 + size + (size and 1)
            }
        }
        sampleRate = rate
        blockAlign = align
        dataOffset = pos + 8
        totalSamples = dataSize / align
    }

    /** Up to [samples] samples from [offsetSamples] on, as little-endian PCM bytes. */
    fun readPcmBytesAt(offsetSamples: Long, samples: Int): ByteArray =
        RandomAccessFile(file, "r").use { raf ->
            val buffer = ByteArray(samples * blockAlign)
            raf.seek(dataOffset + offsetSamples * blockAlign)
            val read = raf.read(buffer).coerceAtLeast(0)
            buffer.copyOf(read - read % blockAlign)
        }

    private fun RandomAccessFile.readLittleEndian(bytes: Int): Long =
        (0 until bytes).fold(0L) { value, i -> value or (read().toLong() shl (8 * i)) }
}
