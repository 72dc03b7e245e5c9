package me.didit.sdk.core.utils

/**
 * Why a front camera capture returned no image.
 *
 * `wireValue` is the failure's string code.
 * [reportedErrorCode] is the coarse bucket used on the error-reporting path.
 */
enum class FrontCaptureFailure(
    val wireValue: String,
) {
    /**
     * Each wireValue is the lower-case constant name; renaming a constant leaves its string code
     * unchanged.
     */
    NO_CAMERA_PERMISSION("no_camera_permission"),
    CAMERA_SERVICE_UNAVAILABLE("camera_service_unavailable"),
    NO_FRONT_CAMERA("no_front_camera"),
    CAMERA_ENUMERATION_FAILED("camera_enumeration_failed"),
    CAMERA_OPEN_DISCONNECTED("camera_open_disconnected"),
    CAMERA_OPEN_ERROR("camera_open_error"),
    CAMERA_OPEN_TIMEOUT("camera_open_timeout"),
    SESSION_CONFIGURE_FAILED("session_configure_failed"),
    SESSION_CONFIGURE_TIMEOUT("session_configure_timeout"),
    NO_JPEG_OUTPUT_SIZE("no_jpeg_output_size"),
    CAPTURE_FAILED("capture_failed"),
    CAPTURE_TIMEOUT("capture_timeout"),
    NO_IMAGE_DELIVERED("no_image_delivered"),
    IMAGE_DECODE_FAILED("image_decode_failed"),
    CAMERA_ACCESS_EXCEPTION("camera_access_exception"),
    UNEXPECTED_EXCEPTION("unexpected_exception"),
    ;

    /**
     * Coarse bucket for the error-reporting path: `NO_PERMISSIONS_GIVEN` and `NO_CAMERA_FRONT_FOUND`
     * stay distinguishable, everything else is the generic `UNEXPECTED_CAMERA_ERROR`.
     */
    val reportedErrorCode: String
        get() =
            when (this) {
                // Only these two constants keep a distinct code; any new constant falls into the
                // else branch as UNEXPECTED_CAMERA_ERROR unless it is added here.
                NO_CAMERA_PERMISSION -> "NO_PERMISSIONS_GIVEN"
                NO_FRONT_CAMERA -> "NO_CAMERA_FRONT_FOUND"
                else -> "UNEXPECTED_CAMERA_ERROR"
            }
}
