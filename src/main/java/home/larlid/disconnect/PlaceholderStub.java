/*
 * Declares an empty package-private class with no members.
 */
package home.larlid.disconnect;

class PlaceholderStub {
}
