/**
 * Makes every parameter in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.diffplug.spotless.extra.eclipse.cdt;

import javax.annotation.ParametersAreNonnullByDefault;
