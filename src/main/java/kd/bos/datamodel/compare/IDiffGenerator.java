/*
 * Declares an empty interface with no methods, so it only marks implementing types.
 */
package kd.bos.datamodel.compare;

public interface IDiffGenerator {
}
