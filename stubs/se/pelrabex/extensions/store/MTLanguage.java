/*
 * Stand-in for the repository engine: the language model texts are shown in. The stand-in keeps
 * one text per model, so there is nothing to tell languages apart by.
 */
package se.pelrabex.extensions.store;

public class MTLanguage {
}
