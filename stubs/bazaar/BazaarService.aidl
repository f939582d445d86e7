// Stand-in for the Bazaar app store's update-check service interface, which the splash binds.
// Only the call that the app makes; the store itself is not part of this project.
package bazaar;

interface BazaarService {
    long getVersionCode(String packageName);
}
