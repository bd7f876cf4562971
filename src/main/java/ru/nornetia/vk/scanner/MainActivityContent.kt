package ru.nornetia.vk.scanner

import androidx.compose.runtime.Composable

// Entry
@Composable fun MainActivity.Content() { Root() }
