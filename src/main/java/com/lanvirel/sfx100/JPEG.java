/*
 * Declares JPEG as an empty package-private class with no members.
 */
package com.lanvirel.sfx100;

class JPEG {
}
