package GarleLin.Chat;

/**
 * The engine's chat callbacks; the app handles no chat.
 */
public interface IChat
{
}
