/*
 * The steps a detector passes, roughly in order: construction, crash handling, auth, native init,
 * the wait, the detection worker and its stages, final images, then upload.
 */
package tracking;

/** The last step a detector reached, reported as final_stage on release. */
public enum DetectorStage {
    constructor_start,
    constructor_finish,
    handle_crash_start,
    handle_crash_finish,
    auth_start,
    auth_success,
    auth_failed,
    native_init_start,
    native_init_finish,
    wait_before_detection_start,
    wait_before_detection_finish,
    start_detection_worker,
    distant_celebration,
    distant_capture,
    near_celebration,
    near_capture,
    blink_detection,
    build_final_images_start,
    build_final_images_finish,
    upload_face_data_start,
    upload_face_data_finish
}
