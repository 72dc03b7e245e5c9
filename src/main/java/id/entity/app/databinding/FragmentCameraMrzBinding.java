/*
 * Gives typed access to the views of the MRZ camera fragment layout: a ConstraintLayout root
 * holding the camera preview, framing overlays, instruction and status texts, progress pieces,
 * confirmation and torch buttons, and a wireframe image. inflate parses
 * R.layout.fragment_camera_mrz, optionally adds the result to a parent, and passes the root to
 * bind. bind looks up each required child by id in a fixed order and either builds the binding
 * from them or throws, naming the first id it could not find. Callers then read the public final
 * fields, which never change after construction.
 */
package id.entity.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import id.entity.app.R;
import id.entity.app.mrzscan.CornerBracketView;
import id.entity.app.mrzscan.MrzTextOverlayView;

public final class FragmentCameraMrzBinding implements ViewBinding {
  /**
   * Same object as fragmentDecoderLayout; getRoot hands it out typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field holds the child that bind found under the matching snake_case id, for
   * example camera_preview_x here; the declared type is enforced by a run-time cast at lookup, so
   * a layout element of another class throws ClassCastException in bind.
   */
  @NonNull
  public final PreviewView cameraPreviewX;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final LinearLayout confirmationButtons;

  @NonNull
  public final TextView confirmationQuestion;

  @NonNull
  public final TextView confirmationSubtitle;

  /**
   * Not a child lookup: bind stores the root view itself here, so this field and getRoot always
   * return the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout fragmentDecoderLayout;

  @NonNull
  public final TextView instructionPrimary;

  @NonNull
  public final TextView instructionSecondary;

  @NonNull
  public final TextView instructionSupporting;

  @NonNull
  public final LinearLayout instructionTextContainer;

  @NonNull
  public final CornerBracketView mrzCornerBrackets;

  @NonNull
  public final View mrzDefaultBorder;

  @NonNull
  public final View mrzGuide;

  @NonNull
  public final TextView mrzInstructionLabel;

  @NonNull
  public final ImageView mrzScanLine;

  @NonNull
  public final View mrzSuccessBorder;

  /**
   * Custom overlay class from the mrzscan package; like mrzCornerBrackets it is matched by class,
   * so replacing it in the layout with a plain View makes bind throw.
   */
  @NonNull
  public final MrzTextOverlayView mrzTextOverlay;

  @NonNull
  public final View overlayBottom;

  @NonNull
  public final View overlayLeft;

  @NonNull
  public final View overlayRight;

  @NonNull
  public final View overlayTop;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final View progressFill;

  @NonNull
  public final View progressTrack;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final LinearLayout statusIndicator;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final ImageButton torchButton;

  @NonNull
  public final TextView torchWarningLabel;

  @NonNull
  public final Button tryAgainButton;

  @NonNull
  public final FrameLayout wireframeContainer;

  @NonNull
  public final ImageView wireframeImage;

  /**
   * Private, so instances come only from bind, which has already rejected every null view; the
   * constructor itself does no checks and only copies references.
   */
  private FragmentCameraMrzBinding(@NonNull ConstraintLayout rootView,
      @NonNull PreviewView cameraPreviewX, @NonNull ImageButton cancelButton,
      @NonNull Button confirmButton, @NonNull LinearLayout confirmationButtons,
      @NonNull TextView confirmationQuestion, @NonNull TextView confirmationSubtitle,
      @NonNull ConstraintLayout fragmentDecoderLayout, @NonNull TextView instructionPrimary,
      @NonNull TextView instructionSecondary, @NonNull TextView instructionSupporting,
      @NonNull LinearLayout instructionTextContainer, @NonNull CornerBracketView mrzCornerBrackets,
      @NonNull View mrzDefaultBorder, @NonNull View mrzGuide, @NonNull TextView mrzInstructionLabel,
      @NonNull ImageView mrzScanLine, @NonNull View mrzSuccessBorder,
      @NonNull MrzTextOverlayView mrzTextOverlay, @NonNull View overlayBottom,
      @NonNull View overlayLeft, @NonNull View overlayRight, @NonNull View overlayTop,
      @NonNull LinearLayout progressContainer, @NonNull View progressFill,
      @NonNull View progressTrack, @NonNull ImageView statusIcon,
      @NonNull LinearLayout statusIndicator, @NonNull TextView statusText,
      @NonNull ImageButton torchButton, @NonNull TextView torchWarningLabel,
      @NonNull Button tryAgainButton, @NonNull FrameLayout wireframeContainer,
      @NonNull ImageView wireframeImage) {
    this.rootView = rootView;
    this.cameraPreviewX = cameraPreviewX;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.confirmationButtons = confirmationButtons;
    this.confirmationQuestion = confirmationQuestion;
    this.confirmationSubtitle = confirmationSubtitle;
    this.fragmentDecoderLayout = fragmentDecoderLayout;
    this.instructionPrimary = instructionPrimary;
    this.instructionSecondary = instructionSecondary;
    this.instructionSupporting = instructionSupporting;
    this.instructionTextContainer = instructionTextContainer;
    this.mrzCornerBrackets = mrzCornerBrackets;
    this.mrzDefaultBorder = mrzDefaultBorder;
    this.mrzGuide = mrzGuide;
    this.mrzInstructionLabel = mrzInstructionLabel;
    this.mrzScanLine = mrzScanLine;
    this.mrzSuccessBorder = mrzSuccessBorder;
    this.mrzTextOverlay = mrzTextOverlay;
    this.overlayBottom = overlayBottom;
    this.overlayLeft = overlayLeft;
    this.overlayRight = overlayRight;
    this.overlayTop = overlayTop;
    this.progressContainer = progressContainer;
    this.progressFill = progressFill;
    this.progressTrack = progressTrack;
    this.statusIcon = statusIcon;
    this.statusIndicator = statusIndicator;
    this.statusText = statusText;
    this.torchButton = torchButton;
    this.torchWarningLabel = torchWarningLabel;
    this.tryAgainButton = tryAgainButton;
    this.wireframeContainer = wireframeContainer;
    this.wireframeImage = wireframeImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraMrzBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout attributes have no container to build LayoutParams
    // against and nothing is attached; the caller must add getRoot() somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraMrzBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only so the inflater can build layout params from the root's XML attributes;
    // attaching is forced off here and done by addView below, so attachToParent true with a null
    // parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_camera_mrz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a child is missing the exception comes after the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Accepts any view, not only one produced by inflate; the root must be a ConstraintLayout and
   * must contain all 32 ids looked up below, which are checked in source order.
   */
  @NonNull
  public static FragmentCameraMrzBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id left in "id".
    int id;
    // id is assigned before each lookup rather than after, so a break reports the id just tried.
    // Example: with cancel_button absent, camera_preview_x is found, id becomes
    // R.id.cancel_button, that lookup returns null, and the error path names cancel_button; later
    // ids are never examined.
    missingId: {
      id = R.id.camera_preview_x;
      // The generic return type lets each result be assigned to its declared class with no
      // explicit cast, but the cast still happens at run time.
      PreviewView cameraPreviewX = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreviewX == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      ImageButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.confirmation_buttons;
      LinearLayout confirmationButtons = ViewBindings.findChildViewById(rootView, id);
      if (confirmationButtons == null) {
        break missingId;
      }

      id = R.id.confirmation_question;
      TextView confirmationQuestion = ViewBindings.findChildViewById(rootView, id);
      if (confirmationQuestion == null) {
        break missingId;
      }

      id = R.id.confirmation_subtitle;
      TextView confirmationSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (confirmationSubtitle == null) {
        break missingId;
      }

      // The root doubles as fragmentDecoderLayout, so it gets no lookup or null check; a root of
      // another type throws ClassCastException here, after the first six lookups have passed.
      ConstraintLayout fragmentDecoderLayout = (ConstraintLayout) rootView;

      id = R.id.instruction_primary;
      TextView instructionPrimary = ViewBindings.findChildViewById(rootView, id);
      if (instructionPrimary == null) {
        break missingId;
      }

      id = R.id.instruction_secondary;
      TextView instructionSecondary = ViewBindings.findChildViewById(rootView, id);
      if (instructionSecondary == null) {
        break missingId;
      }

      id = R.id.instruction_supporting;
      TextView instructionSupporting = ViewBindings.findChildViewById(rootView, id);
      if (instructionSupporting == null) {
        break missingId;
      }

      id = R.id.instruction_text_container;
      LinearLayout instructionTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (instructionTextContainer == null) {
        break missingId;
      }

      id = R.id.mrz_corner_brackets;
      CornerBracketView mrzCornerBrackets = ViewBindings.findChildViewById(rootView, id);
      if (mrzCornerBrackets == null) {
        break missingId;
      }

      id = R.id.mrz_default_border;
      View mrzDefaultBorder = ViewBindings.findChildViewById(rootView, id);
      if (mrzDefaultBorder == null) {
        break missingId;
      }

      id = R.id.mrz_guide;
      View mrzGuide = ViewBindings.findChildViewById(rootView, id);
      if (mrzGuide == null) {
        break missingId;
      }

      id = R.id.mrz_instruction_label;
      TextView mrzInstructionLabel = ViewBindings.findChildViewById(rootView, id);
      if (mrzInstructionLabel == null) {
        break missingId;
      }

      id = R.id.mrz_scan_line;
      ImageView mrzScanLine = ViewBindings.findChildViewById(rootView, id);
      if (mrzScanLine == null) {
        break missingId;
      }

      id = R.id.mrz_success_border;
      View mrzSuccessBorder = ViewBindings.findChildViewById(rootView, id);
      if (mrzSuccessBorder == null) {
        break missingId;
      }

      id = R.id.mrz_text_overlay;
      MrzTextOverlayView mrzTextOverlay = ViewBindings.findChildViewById(rootView, id);
      if (mrzTextOverlay == null) {
        break missingId;
      }

      id = R.id.overlay_bottom;
      View overlayBottom = ViewBindings.findChildViewById(rootView, id);
      if (overlayBottom == null) {
        break missingId;
      }

      id = R.id.overlay_left;
      View overlayLeft = ViewBindings.findChildViewById(rootView, id);
      if (overlayLeft == null) {
        break missingId;
      }

      id = R.id.overlay_right;
      View overlayRight = ViewBindings.findChildViewById(rootView, id);
      if (overlayRight == null) {
        break missingId;
      }

      id = R.id.overlay_top;
      View overlayTop = ViewBindings.findChildViewById(rootView, id);
      if (overlayTop == null) {
        break missingId;
      }

      id = R.id.progress_container;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.progress_fill;
      View progressFill = ViewBindings.findChildViewById(rootView, id);
      if (progressFill == null) {
        break missingId;
      }

      id = R.id.progress_track;
      View progressTrack = ViewBindings.findChildViewById(rootView, id);
      if (progressTrack == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.status_indicator;
      LinearLayout statusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (statusIndicator == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.torch_button;
      ImageButton torchButton = ViewBindings.findChildViewById(rootView, id);
      if (torchButton == null) {
        break missingId;
      }

      id = R.id.torch_warning_label;
      TextView torchWarningLabel = ViewBindings.findChildViewById(rootView, id);
      if (torchWarningLabel == null) {
        break missingId;
      }

      id = R.id.try_again_button;
      Button tryAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainButton == null) {
        break missingId;
      }

      id = R.id.wireframe_container;
      FrameLayout wireframeContainer = ViewBindings.findChildViewById(rootView, id);
      if (wireframeContainer == null) {
        break missingId;
      }

      id = R.id.wireframe_image;
      ImageView wireframeImage = ViewBindings.findChildViewById(rootView, id);
      if (wireframeImage == null) {
        break missingId;
      }

      // Reached only when all 32 lookups returned non-null; the root is cast again for the private
      // rootView field, so both root fields refer to one object.
      return new FragmentCameraMrzBinding((ConstraintLayout) rootView, cameraPreviewX, cancelButton,
          confirmButton, confirmationButtons, confirmationQuestion, confirmationSubtitle,
          fragmentDecoderLayout, instructionPrimary, instructionSecondary, instructionSupporting,
          instructionTextContainer, mrzCornerBrackets, mrzDefaultBorder, mrzGuide,
          mrzInstructionLabel, mrzScanLine, mrzSuccessBorder, mrzTextOverlay, overlayBottom,
          overlayLeft, overlayRight, overlayTop, progressContainer, progressFill, progressTrack,
          statusIcon, statusIndicator, statusText, torchButton, torchWarningLabel, tryAgainButton,
          wireframeContainer, wireframeImage);
    }
    // Turns the numeric id back into its full resource name, in package:type/entry form, for the
    // message; getResourceName throws Resources.NotFoundException if rootView's resources do not
    // know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind or inflate never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
