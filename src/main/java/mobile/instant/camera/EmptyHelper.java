/*
 * Public final class that declares no members, so it has no state or behavior.
 */
package mobile.instant.camera;

public final class EmptyHelper {
}
