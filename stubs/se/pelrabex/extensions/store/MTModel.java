/*
 * Stand-in for the repository engine: a model of a workspace. The stand-in keeps no content
 * beyond the header.
 */
package se.pelrabex.extensions.store;

import java.util.Properties;

public class MTModel extends MTModelHeader implements MTCompleteModel {

    MTModel(MTRepository repository, Properties p, long id) {
        super(repository, p, id);
    }
}
