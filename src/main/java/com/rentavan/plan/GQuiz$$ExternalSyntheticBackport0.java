/*
 * Declares an empty final class with no fields or methods.
 */
package com.rentavan.plan;

public final class GQuiz$$ExternalSyntheticBackport0 {}
