/*
 * Produces each sequence id as the string form of a fresh random UUID.
 */
package pluto.mgs.util;

import java.util.UUID;

/**
 * シーケンス独自発行用クラス
 */
public class UuidSequenceIdFactory extends SequenceIdFactory
{
    /**
     * SequenceIdを生成して返す。
     * @return String
     */
    @Override public String createSequence()
    {
        return ""+UUID.randomUUID();
    }
}
