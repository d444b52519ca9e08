package GarleLin.Chat;

/**
 * The engine's chat storage callbacks; the app keeps no chat.
 */
public interface IStorage
{
}
