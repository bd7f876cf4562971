/*
 * Declares a distinct FileProvider subclass that adds no behaviour to the androidx base.
 */
package ru.nornetia.vk.scanner

import androidx.core.content.FileProvider

class MirUpdateFileProvider : FileProvider()
