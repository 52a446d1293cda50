/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package ru.caltano.psmobile.examinations;

public final class PS8File$$ExternalSyntheticBackport3 {
}
