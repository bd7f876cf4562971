/*
 * Renders one page of a small two-page PDF through WorkspaceDocument and checks the page count,
 * the bitmap size, the out-of-range error, and that no temporary file is left in the cache
 * directory.
 */
package ru.nornetia.vk.scanner

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WorkspaceDocumentTest {
    /**
     * Page 0 inherits the 200×100 MediaBox of its Pages node; page 1 overrides it with 100×200.
     */
    private val pdf = """
        %PDF-1.4
        1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
        2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 200 100] >> endobj
        3 0 obj << /Type /Page /Parent 2 0 R >> endobj
        4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 100 200] >> endobj
        trailer << /Root 1 0 R >>
        %%EOF
    """.trimIndent().toByteArray()

    @Test
    fun rendersAPdfPageWithThePageCount() {
        val cacheDir = ApplicationProvider.getApplicationContext<Context>().cacheDir
        val document = WorkspaceDocument(pdf, "PDF", cacheDir)
        // The index is zero-based, so page(1) is the 100×200 page, drawn at 150×300, which is 1.5
        // pixels per point; page(2) is past the last page and throws.
        val (bitmap, pages) = document.page(1)
        assertEquals(2, pages)
        assertEquals(150 to 300, bitmap.width to bitmap.height)
        assertThrows(IllegalArgumentException::class.java) { document.page(2) }
        // No file with the doctor-view- prefix remains once page has returned or thrown.
        assertEquals(0, cacheDir.listFiles()!!.count { it.name.startsWith("doctor-view-") })
    }
}
