package tools;

/**
 * MainActivity declares a field of this type and never uses it; nothing in the code tells what it holds,
 * so the class has no members.
 */
public class Toolkit {
}
