// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the project only obtains it.
package com.nokia.mid.ui;

public interface DirectGraphics {
}
