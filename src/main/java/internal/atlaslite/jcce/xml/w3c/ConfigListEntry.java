package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.validation.HasValidation;

/**
 * An entry of a {@link ConfigList}.
 */
public interface ConfigListEntry extends CanAppend, HasValidation, HasBuildString {
}
