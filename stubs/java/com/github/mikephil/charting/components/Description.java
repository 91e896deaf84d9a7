// Stand-in for MPAndroidChart 3.1.0 (not the library): a chart's description; its settings are kept, it is not drawn.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
