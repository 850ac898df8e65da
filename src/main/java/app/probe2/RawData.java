package app.probe2;

/**
 * The parser a ProbeConnection reads its stream with. Kept minimal here (a type only): the links
 * give it its parsing.
 */
public class RawData {
}
