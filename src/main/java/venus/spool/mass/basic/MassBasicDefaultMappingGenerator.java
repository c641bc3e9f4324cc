package venus.spool.mass.basic;

import venus.spool.auto.basic.BasicDefaultMappingGenerator;

/**
 * The mass spools' default mapping, built as the auto spools' one.
 */
public class MassBasicDefaultMappingGenerator extends BasicDefaultMappingGenerator {
}
