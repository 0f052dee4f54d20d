package com.renlalio.baselibrary.utils

import java.io.InputStream

object ImageFormatUtil {

    /**
     * 由文件头判断图片类型（jpg/png/gif/bmp/webp），无法识别时为 jpg；读完关闭流
     */
    fun getPicType(inputStream: InputStream): String {
        val head = ByteArray(12)
        val size = inputStream.use { it.read(head) }
        fun at(i: Int) = if (i < size) head[i].toInt() and 0xff else -1
        return when {
            at(0) == 0x89 && at(1) == 0x50 && at(2) == 0x4E && at(3) == 0x47 -> "png"
            at(0) == 0x47 && at(1) == 0x49 && at(2) == 0x46 -> "gif"
            at(0) == 0x42 && at(1) == 0x4D -> "bmp"
            String(head, 0, maxOf(size, 0), Charsets.ISO_8859_1).let { it.startsWith("RIFF") && it.endsWith("WEBP") } -> "webp"
            else -> "jpg"
        }
    }
}
