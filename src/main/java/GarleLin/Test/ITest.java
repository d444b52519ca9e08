package GarleLin.Test;

/**
 * The engine's connection test callbacks.
 */
public interface ITest
{
}
