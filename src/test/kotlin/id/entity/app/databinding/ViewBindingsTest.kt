/*
 * Inflates the generated view bindings under Robolectric through a Material-themed inflater. One
 * test checks that the camera activity's root is its container. A reflective scan ties every
 * public View field of the two decoder layouts to the view whose id matches the field's name.
 * Further tests check that inflate with attachToParent adds the root to the given parent, and that
 * bind on a tree missing required views throws NullPointerException naming one view's full
 * resource name.
 */
package id.entity.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import androidx.viewbinding.ViewBinding
import id.entity.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
    // The debug layout holds a FloatingActionButton, which asks for a Material theme.
    private val inflater = LayoutInflater.from(
        ContextThemeWrapper(
            ApplicationProvider.getApplicationContext(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar,
        )
    )

    /** Each View field of the binding holds the view whose id is the field's name in snake case. */
    private fun assertBindsEveryView(binding: ViewBinding) {
        // Class.fields lists only public fields, inherited ones included. Filtering to View types
        // keeps the bound views.
        val fields = binding.javaClass.fields.filter { View::class.java.isAssignableFrom(it.type) }
        for (field in fields) {
            val view = field.get(binding) as View
            // Turns camel case into snake case, e.g. "debugToggleFab" becomes "debug_toggle_fab",
            // by putting an underscore before each capital and lowering it.
            val expected = field.name.replace(Regex("([A-Z])")) { "_" + it.value.lowercase() }
            // The field name is the failure message. getResourceEntryName throws
            // Resources.NotFoundException for a view with no id.
            assertEquals(field.name, expected, view.resources.getResourceEntryName(view.id))
        }
    }

    @Test
    fun activityCameraBindsItsRootAsContainer() {
        val binding = ActivityCameraBinding.inflate(inflater)
        // The layout's root view itself is the container.
        assertSame(binding.root, binding.container)
        assertEquals(R.id.container, binding.container.id)
    }

    @Test
    fun mrzLayoutsBindEveryView() {
        val mrz = FragmentCameraMrzBinding.inflate(inflater)
        assertBindsEveryView(mrz)
        // Both decoder layouts bind their root and fragmentDecoderLayout as the same view.
        assertSame(mrz.root, mrz.fragmentDecoderLayout)
        val debug = FragmentCameraMrzDebugBinding.inflate(inflater)
        assertBindsEveryView(debug)
        assertSame(debug.root, debug.fragmentDecoderLayout)
    }

    @Test
    fun inflateAttachesToTheGivenParent() {
        val parent = android.widget.FrameLayout(inflater.context)
        val binding = FragmentCameraMrzBinding.inflate(inflater, parent, true)
        assertSame(parent, binding.root.parent)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        // Inflated without a parent, so bind runs on a detached tree.
        val root = inflater.inflate(R.layout.fragment_camera_mrz_debug, null)
        // Two views are removed, yet only debug_toggle_fab is named below, so bind checks it
        // before try_again_button.
        for (id in listOf(R.id.try_again_button, R.id.debug_toggle_fab)) {
            val view = root.requireViewById<View>(id)
            (view.parent as ViewGroup).removeView(view)
        }
        val error = assertThrows(NullPointerException::class.java) { FragmentCameraMrzDebugBinding.bind(root) }
        // The ID in the message is the full resource name under the package me.didit.sdk.
        assertEquals("Missing required view with ID: me.didit.sdk:id/debug_toggle_fab", error.message)
        val mrz = inflater.inflate(R.layout.fragment_camera_mrz, null)
        mrz.requireViewById<View>(R.id.wireframe_image).let { (it.parent as ViewGroup).removeView(it) }
        val mrzError = assertThrows(NullPointerException::class.java) { FragmentCameraMrzBinding.bind(mrz) }
        assertEquals("Missing required view with ID: me.didit.sdk:id/wireframe_image", mrzError.message)
    }
}
